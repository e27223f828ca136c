// Stand-in for the expansion file downloader library: what the download service reports to the
// screen that follows it.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    /**
     * These numbers are not the library's own, which defines more states between them, so compare
     * states by name, not by value.
     */
    int STATE_DOWNLOADING = 2;
    int STATE_COMPLETED = 3;
    int STATE_FAILED_UNLICENSED = 4;
    int STATE_FAILED_FETCHING_URL = 5;
    int STATE_FAILED = 6;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
