package com.jalvivik.aframework.vendor.network.download;

/**
 * 下载回调接口
 */
public interface DownloadCallback {
    /**
     * 停止下载
     */
    boolean onCancel();
    /**
     * 开始下载之前的处理
     */
    void onDownloadPreare();

    /**
     * 当下载数据改变时
     * @param progress
     */
    void onChangeProgress(int progress);

    /**
     * 下载完成后的处理
     * @param success
     * @param errMessage
     */
    void onCompleted(boolean success, String errMessage);
}
