/*
 * Runs the expansion-file download through the library's DownloaderService, naming AlarmReceiver
 * as the receiver its alarms go to.
 */
package com.nortevex.homelib.expansionfiles;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's download service for the main expansion file. A failed download is retried from
 * AlarmReceiver.
 */
public class HLDownloadService extends DownloaderService {

    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }
}
