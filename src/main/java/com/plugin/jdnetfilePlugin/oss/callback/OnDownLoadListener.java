/*
 * Callback contract for a download: progress against a total, then either a file path on success
 * or the URL with a message on failure.
 */
package com.plugin.jdnetfilePlugin.oss.callback;

public interface OnDownLoadListener {

    void showProgress(String url, long progress, long total);

    void success(String filePath);

    void fail(String url, String msg);

}
