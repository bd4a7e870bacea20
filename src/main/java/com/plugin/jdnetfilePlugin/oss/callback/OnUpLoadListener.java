package com.plugin.jdnetfilePlugin.oss.callback;

public interface OnUpLoadListener {
    void showProgress(String filePath, long progress, long total);

    void success(String url);

    /**
     * Unlike showProgress, fail receives no file path, only a message.
     */
    void fail(String msg);
}
