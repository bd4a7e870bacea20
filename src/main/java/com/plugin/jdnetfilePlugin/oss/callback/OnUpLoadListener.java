/*
 * Callback contract for an upload: progress, success and failure, each identified only by the file
 * name.
 */
package com.plugin.jdnetfilePlugin.oss.callback;

public interface OnUpLoadListener {
    void showProgress(String fileName, long progress, long total);

    void success(String fileName);

    void fail(String fileName);
}
