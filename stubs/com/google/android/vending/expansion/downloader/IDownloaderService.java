package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** Stand-in for the Play downloader library's service interface, as the client calls it. */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void onClientUpdated(Messenger clientMessenger);

    void setDownloadFlags(int flags);
}
