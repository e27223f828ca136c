/*
 * Checks the launcher's path through DownloadActivity under Robolectric. With the expansion file
 * present, the activity goes straight to the splash and then the main screen; with the file
 * missing, it starts HLDownloadService and reports progress or failure. A test builds the service,
 * registers its binder for the activity's bind request and runs the started command itself. The
 * source URL system property points the downloader at the local sample file or at a missing one.
 * That property and the copied database are cleared around every test so no state carries over.
 */
package com.nortevex.homelib.expansionfiles;

import static com.nortevex.homelib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderService;
import com.nortevex.homelib.activity.MainActivityUnified;
import com.nortevex.homelib.activity.SplashScreenActivity;
import com.nortevex.homelib2_free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/** The launcher with the expansion file delivered, its download, the alarm. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() {
        // Each test starts without a copied database left by another.
        deleteCopiedDatabase();
    }

    @After
    public void tearDown() {
        System.clearProperty(DownloaderService.SOURCE_URL_PROPERTY);
        deleteCopiedDatabase();
    }

    private static DownloadActivity launch() {
        // Resolves the package's launcher intent and checks that it targets DownloadActivity
        // before building it, so the tests go through the same entry the system would use.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        assertEquals(DownloadActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadActivity.class, launcher).setup().get();
    }

    /** The system's part: the service the app asks for runs, and binding reaches it. */
    private static ServiceController<HLDownloadService> serviceForBinding() {
        // The service is created but not started; a test starts it later with the intent the
        // activity sent.
        ServiceController<HLDownloadService> service = Robolectric.buildService(HLDownloadService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), HLDownloadService.class),
                new ComponentName(app(), HLDownloadService.class), service.get().onBind(null));
        return service;
    }

    private static void addGoogleAccount() {
        // Adds an account of type com.google; without one, the activity only shows a message and
        // starts nothing.
        shadowOf(AccountManager.get(app())).addAccount(new Account("reader@example.com", "com.google"));
    }

    private static File downloadedFile() {
        // Where a finished download lands: the OBB folder, under the sample file's name.
        return new File(obbFolder(), SAMPLE_OBB.getName());
    }

    @Test
    public void deliveredFileGoesToTheSplashAndOnToTheMainScreen() throws Exception {
        // With the file already in place, the activity finishes at once and the splash follows;
        // after 1000 ms the splash opens the main screen, and no download service is started.
        deliverExpansionFile();
        DownloadActivity download = launch();

        assertTrue(download.isFinishing());
        SplashScreenActivity splash = followStartedActivity(download, SplashScreenActivity.class);
        passTime(1000);
        followStartedActivity(splash, MainActivityUnified.class);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void missingFileIsDownloadedWithProgressThenTheSplashOpens() throws Exception {
        addGoogleAccount();
        // Points the downloader at the sample OBB by its file URI.
        System.setProperty(DownloaderService.SOURCE_URL_PROPERTY, SAMPLE_OBB.getAbsoluteFile().toURI().toString());
        ServiceController<HLDownloadService> service = serviceForBinding();
        final DownloadActivity download = launch();
        assertFalse(download.isFinishing());
        assertEquals(download.getString(R.string.no_files_message),
                ((TextView) download.findViewById(R.id.infoTextView)).getText().toString());

        // The started service intent is taken from the shadow and delivered to the service by the
        // test. The activity finishes when the download completes, showing 100%, and the file on
        // disk has the sample's length, which also equals the expansion_file_size resource.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(HLDownloadService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
        waitFor(download::isFinishing);

        assertEquals("100%", ((TextView) download.findViewById(R.id.progressTextView)).getText().toString());
        assertEquals(SAMPLE_OBB.length(), downloadedFile().length());
        assertEquals(SAMPLE_OBB.length(), download.getResources().getInteger(R.integer.expansion_file_size));
        followStartedActivity(download, SplashScreenActivity.class);
    }

    @Test
    public void failedDownloadShowsRetryAndRetryContinues() throws Exception {
        addGoogleAccount();
        // A URI to a file that does not exist makes the download fail: retry appears, the error
        // message shows, nothing is written and no activity starts.
        System.setProperty(DownloaderService.SOURCE_URL_PROPERTY, new File("target/no-such.obb").getAbsoluteFile().toURI().toString());
        ServiceController<HLDownloadService> service = serviceForBinding();
        final DownloadActivity download = launch();
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);

        final View retry = download.findViewById(R.id.retryBtn);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(download.getString(R.string.download_error),
                ((TextView) download.findViewById(R.id.infoTextView)).getText().toString());
        assertFalse(downloadedFile().exists());
        assertNull(shadowOf(download).getNextStartedActivity());

        // Swapping the property before pressing retry lets the second attempt succeed; retry hides
        // at once (GONE) and the run ends at the splash.
        System.setProperty(DownloaderService.SOURCE_URL_PROPERTY, SAMPLE_OBB.getAbsoluteFile().toURI().toString());
        retry.performClick();
        assertEquals(View.GONE, download.findViewById(R.id.retryBtn).getVisibility());
        waitFor(download::isFinishing);
        assertEquals(SAMPLE_OBB.length(), downloadedFile().length());
        followStartedActivity(download, SplashScreenActivity.class);
    }

    @Test
    public void withoutGoogleAccountOnlyTheMessageShows() {
        DownloadActivity download = launch();

        assertFalse(download.isFinishing());
        assertEquals(download.getString(R.string.no_google_account_message),
                ((TextView) download.findViewById(R.id.infoTextView)).getText().toString());
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(download).getNextStartedActivity());
    }

    @Test
    public void alarmStartsTheDownloadServiceOnlyWhileTheFileIsMissing() throws Exception {
        // The alarm starts the download service while the file is missing and starts nothing once
        // the file has been delivered.
        new AlarmReceiver().onReceive(app(), new Intent());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(HLDownloadService.class.getName(), started.getComponent().getClassName());

        deliverExpansionFile();
        new AlarmReceiver().onReceive(app(), new Intent());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
