package com.tencent.smtt.sdk;

/** Stand-in for the X5 renderer's core download and install listener. */
public interface TbsListener {
    void onDownloadFinish(int code);

    void onInstallFinish(int code);

    void onDownloadProgress(int progress);
}
