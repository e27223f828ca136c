// Stand-in for the expansion file downloader library's service. Google Play can't be had, so the
// main expansion file is fetched from the address in the system property SOURCE_URL_PROPERTY
// (a file: URL or a server on this machine), written into the OBB folder and reported to the
// connected client: STATE_DOWNLOADING, progress as bytes done of bytes total, then
// STATE_COMPLETED. A failed fetch reports STATE_FAILED and sets an alarm for the app's alarm
// receiver; requestContinueDownload fetches again.
package com.google.android.vending.expansion.downloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public abstract class DownloaderService extends Service {
    public static final String SOURCE_URL_PROPERTY = "expansion.source.url";
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final long RETRY_DELAY_MS = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = msg.replyTo;
                    sendState();
                    if (state == IDownloaderClient.STATE_DOWNLOADING) {
                        sendProgress();
                    }
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    startDownload();
                    break;
            }
        }
    };
    private final Messenger serviceMessenger = new Messenger(handler);
    private Messenger client;
    private PendingIntent pendingIntent;
    private Thread worker;
    private int state = IDownloaderClient.STATE_IDLE;
    private long overallTotal;
    private long overallProgress;

    /**
     * The receiver that an alarm wakes to restart a failed download.
     */
    public abstract String getAlarmReceiverClassName();

    /**
     * This stub checks only that a file with the main expansion name for the installed version
     * code exists, whatever its size; the library also consults its download database and
     * licensing state before answering.
     */
    static int startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        if (getTargetFile(context).exists()) {
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(intent);
        return DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
    }

    private static File getTargetFile(Context context) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        return new File(Helpers.getSaveFilePath(context), Helpers.getExpansionAPKFileName(context, true, versionCode));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        startDownload();
        return START_NOT_STICKY;
    }

    private void startDownload() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
        worker.start();
    }

    private void download() {
        File partFile = null;
        try {
            File target = getTargetFile(this);
            partFile = new File(target.getPath() + ".part");
            String source = System.getProperty(SOURCE_URL_PROPERTY);
            if (source == null) {
                throw new IOException("No source for the expansion file: set " + SOURCE_URL_PROPERTY);
            }
            postState(IDownloaderClient.STATE_DOWNLOADING);
            URLConnection connection = new URL(source).openConnection();
            long total = connection.getContentLengthLong();
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                    done += length;
                    postProgress(done, total);
                }
            } finally {
                in.close();
                out.close();
            }
            if (!partFile.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            postState(IDownloaderClient.STATE_COMPLETED);
        } catch (Exception e) {
            e.printStackTrace();
            if (partFile != null) {
                partFile.delete();
            }
            postState(IDownloaderClient.STATE_FAILED);
        }
    }

    private void postState(final int newState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = newState;
                sendState();
                if (state == IDownloaderClient.STATE_FAILED) {
                    scheduleRetryAlarm();
                } else if (state == IDownloaderClient.STATE_COMPLETED) {
                    stopSelf();
                }
            }
        });
    }

    private void postProgress(final long done, final long total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                overallProgress = done;
                overallTotal = total;
                sendProgress();
            }
        });
    }

    private void sendState() {
        send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
    }

    private void sendProgress() {
        Message message = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS);
        Bundle data = new Bundle();
        data.putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, overallTotal);
        data.putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, overallProgress);
        message.setData(data);
        send(message);
    }

    private void send(Message message) {
        if (client != null) {
            try {
                client.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void scheduleRetryAlarm() {
        Intent intent = new Intent();
        intent.setClassName(this, getAlarmReceiverClassName());
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, alarm);
    }
}
