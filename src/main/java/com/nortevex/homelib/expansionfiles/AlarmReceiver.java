package com.nortevex.homelib.expansionfiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Simple BroadcastReceiver that starts the expansion file download service
 * if a download is still required.
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Each alarm only tries to restart the expansion download; when the files are already
	 * complete, the call does nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	      /**
			 * Call startDownloadServiceIfRequired(). If there's no reason to
			 * download anything, nothing will happen.
			 */
			try {
				DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
						intent, HLDownloadService.class);
			} catch (PackageManager.NameNotFoundException e) {
				// Thrown when this app's own package info cannot be read; it is logged and no
				// download starts.
				e.printStackTrace();
			}
	}
}
