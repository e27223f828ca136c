// Stand-in for the expansion file downloader library: the requests a client sends the service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void requestContinueDownload();

    void onClientUpdated(Messenger clientMessenger);
}
