/*
 * Runs the app's launch screens under Robolectric with the rule from AppTestSupport, advancing the
 * clock with passTime and checking which screen or dialog follows. The first test walks the splash
 * through its timed steps, then shows that a second splash forwards at once once a launch has been
 * counted. The second test replays launches 1 to 46: before each fresh main screen it rewinds the
 * launch counter, then reads back which prompts appeared.
 */
package com.nortevex.homelib.manager;

import static com.nortevex.homelib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.nortevex.homelib.activity.MainActivityUnified;
import com.nortevex.homelib.activity.SplashScreenActivity;
import com.nortevex.homelib2_free.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash on first launch and the prompts by launch count. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public final TestRule sampleLibrary = sampleLibrary();

    @Test
    public void splashPreloadsAuthorsAndOpensTheMainScreenAfterOneSecond() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        DataManager data = app().getDataManager();
        // Before any time passes the authors list is still null, so the preload happens after
        // setup and not inside it.
        assertNull(data.mRussianAuthors);

        // After 300 ms the seven authors are loaded but no screen has started yet, because the
        // hand-off waits for the full second: these 300 ms plus the 700 below.
        passTime(300);
        assertEquals(7, data.mRussianAuthors.size());
        assertNull(shadowOf(splash).getNextStartedActivity());
        passTime(700);
        // Starting the main screen is what counts a launch, as the second test shows by the count
        // rising by one for each main screen built.
        assertTrue(splash.isFinishing());
        followStartedActivity(splash, MainActivityUnified.class);

        // With a launch now counted, setup alone finishes this splash and starts the main screen,
        // with no one-second wait.
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue("once the launch is counted the splash is skipped", again.isFinishing());
        assertEquals(MainActivityUnified.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackOnLaunchesThreeAndTenRemoveAdsOnFiveThenEveryTwenty() {
        SettingsManager settings = app().getSettingsManager();
        for (int launch = 1; launch <= 46; launch++) {
            // Dialogs from the previous pass are forgotten, so the latest dialog can only come
            // from this main screen.
            ShadowAlertDialog.reset();
            // The count is set one below this launch and the flag cleared, so that this setup
            // counts the launch; the count check below confirms it.
            settings.setLaunchIncremented(false);
            settings.setLaunchCount(launch - 1);
            MainActivityUnified main = Robolectric.buildActivity(MainActivityUnified.class).setup().get();
            // The 10 ms let whatever the main screen posted on launch run before the checks.
            passTime(10);

            assertEquals(launch, settings.getLaunchCount());
            AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
            // Feedback counts as shown only when the latest dialog is open and titled with
            // appFeedback, so another dialog cannot pass for it.
            boolean feedbackShown = feedback != null && feedback.isShowing()
                    && main.getString(R.string.appFeedback).equals(shadowOf(feedback).getTitle().toString());
            // The remove-ads prompt is a fragment found by its tag, not an AlertDialog.
            boolean removeAdsShown = main.getSupportFragmentManager().findFragmentByTag("removeAdsDialog") != null;
            assertEquals("feedback on launch " + launch, launch == 3 || launch == 10, feedbackShown);
            // Every other launch, such as 4, 20 or 46, must show neither prompt; running to 46
            // covers the prompt at 45 and the launch after it.
            assertEquals("remove ads on launch " + launch, launch == 5 || launch == 25 || launch == 45, removeAdsShown);
        }
    }
}
