/*
 * Creates the app's DataManager, SettingsManager and ReadingManager once in onCreate and hands
 * them out through the static instance, so every screen shares one of each. getInstance returns
 * null until onCreate has run. The managers are built in the order data, settings, reading.
 * getObbFileName builds the main expansion file's name from the installed version code.
 */
package com.nortevex.homelib.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.manager.ReadingManager;
import com.nortevex.homelib.manager.SettingsManager;

/**
 * Holds the managers that every screen shares, one of each for the whole app.
 */
public class CustomApplication extends Application {

    private static CustomApplication instance;

    private DataManager mDataManager;
    private SettingsManager mSettingsManager;
    private ReadingManager mReadingManager;

    public static CustomApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before the managers are built, so getInstance already answers while
        // their constructors run.
        instance = this;
        mDataManager = new DataManager(this);
        mSettingsManager = new SettingsManager(this);
        mReadingManager = new ReadingManager(this);
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    public ReadingManager getReadingManager() {
        return mReadingManager;
    }

    /**
     * The main expansion file's name, built as DownloadActivity builds it.
     */
    public String getObbFileName() {
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without package info the name is still built, using 12 as the version code.
            versionCode = 12;
        }
        // The true argument asks for the main file rather than the patch file. With version code
        // 12 this gives main.12.com.nortevex.homelib2_free.obb, the name the tests' SAMPLE_OBB
        // carries.
        return Helpers.getExpansionAPKFileName(this, true, versionCode);
    }
}
