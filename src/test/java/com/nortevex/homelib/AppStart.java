/*
 * Drives a full cold start under Robolectric. It clears any copied database, places the sample
 * expansion file and builds DownloadActivity from the launcher intent. It then follows each
 * activity's start request in turn, to SplashScreenActivity and then MainActivityUnified, moving
 * the fake clock on in between so the splash's delayed work can run. The author rows are read
 * through the list adapter rather than from what is laid out on screen.
 */
package com.nortevex.homelib;

import static com.nortevex.homelib.AppTestSupport.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevex.homelib.activity.MainActivityUnified;
import com.nortevex.homelib.activity.SplashScreenActivity;
import com.nortevex.homelib.expansionfiles.DownloadActivity;
import com.nortevex.homelib2_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

/**
 * Starts the app as Android does (README: start command): the expansion file delivered, the
 * launcher activity launched, the splash handing over to the main screen. Prints what the main
 * screen shows and writes target/main-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Removes any copy left by an earlier run before the expansion file is delivered.
        deleteCopiedDatabase();
        deliverExpansionFile();

        // The launcher intent is passed in as a device would deliver it; the class to build is
        // named explicitly.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, launcher).setup().get();
        SplashScreenActivity splash = followStartedActivity(download, SplashScreenActivity.class);
        // One second on the fake clock gives the splash time for whatever it schedules before it
        // starts the main screen.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        MainActivityUnified main = followStartedActivity(splash, MainActivityUnified.class);
        // The condition is already true, so this idles the main looper once and returns, running
        // tasks the main screen posted while starting.
        waitFor(() -> true);

        System.out.println("== " + main.getString(R.string.app_name));
        ListView list = main.findViewById(R.id.amRussianListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no view to recycle makes the adapter build a fresh row for each position.
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.liaAuthorTextView)).getText());
        }
        File png = new File("target/main-screen.png");
        writePng(main, png);
        System.out.println("== screen written to " + png.getAbsolutePath());
        deleteCopiedDatabase();
    }
}
