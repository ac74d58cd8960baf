package com.google.android.vending.expansion.downloader;

/** Stand-in for the Play downloader library's progress report: bytes done of all, and speed in KB/s. */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mCurrentSpeed = currentSpeed;
    }
}
