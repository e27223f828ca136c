/*
 * Checks the author screen, the author-info screen and the about screen against the sample library
 * that the rule delivers before each test. Each screen is built with an "id" extra, and the fake
 * clock is moved on 10 ms so that work posted at start runs. Clicks are checked through the intent
 * the activity asked to start, which the shadow hands back once. In the sample library, author 1
 * has a full record, author 4 has no Wikipedia link, and authors 5 and 6 have a single year each.
 * The about-screen test ends by switching the package manager to strict resolution, so that an
 * intent nothing handles fails as it would on a device.
 */
package com.nortevex.homelib.activity;

import static com.nortevex.homelib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevex.homelib2_free.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An author's own screen, author info, the about screen. */
@RunWith(RobolectricTestRunner.class)
public class AuthorAndInfoScreensTest {

    @Rule
    public final TestRule sampleLibrary = sampleLibrary();

    /**
     * Any screen that reads its subject from the "id" extra can be opened this way; the 10 ms let
     * tasks it posts at start run.
     */
    static <T extends android.app.Activity> T open(Class<T> type, int id) {
        T activity = Robolectric.buildActivity(type, new Intent(app(), type).putExtra("id", id)).setup().get();
        passTime(10);
        return activity;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void authorActivityListsStoriesAndOpensThemAndTheInfo() {
        AuthorActivity author = open(AuthorActivity.class, 1);
        assertEquals("Чехов А. П.", text(author, R.id.aaAuthorTextView));
        ListView stories = author.findViewById(R.id.aaListView);
        assertEquals(2, stories.getAdapter().getCount());
        // No ad-removal purchase is faked in this class, so the ad area stays visible.
        assertEquals(View.VISIBLE, author.findViewById(R.id.adMobView_ref).getVisibility());

        // The list position, not the passed view, picks the story: position 0 starts StoryActivity
        // for story 1.
        stories.performItemClick(null, 0, 0);
        Intent story = shadowOf(author).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(1, story.getIntExtra("id", 0));

        // The click handler is called directly, with a null view.
        author.authorButtonClick(null);
        Intent info = shadowOf(author).getNextStartedActivity();
        assertEquals(AuthorInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(1, info.getIntExtra("id", 0));
    }

    @Test
    public void authorInfoShowsPictureNameLifeAndWikipedia() {
        AuthorInfoActivity info = open(AuthorInfoActivity.class, 1);
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) info.findViewById(R.id.aaiAuthorImageView)).getDrawable();
        // The drawable must be a bitmap; its width of 60 is that of the sample picture.
        assertEquals(60, picture.getBitmap().getWidth());
        assertEquals("Чехов Антон Павлович", text(info, R.id.aaiNameTextView));
        assertEquals("1860-1904", text(info, R.id.aaiLifeTextView));

        info.findViewById(R.id.aaiWikipediaButton).performClick();
        Intent wiki = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wiki.getAction());
        // The Cyrillic title is kept as it is in the URI, with underscores in place of spaces.
        assertEquals("https://ru.wikipedia.org/wiki/Чехов,_Антон_Павлович", wiki.getData().toString());
    }

    @Test
    public void lifeSpanAndWikipediaFollowTheDatesAndLinkGiven() {
        AuthorInfoActivity noLink = open(AuthorInfoActivity.class, 4);
        // Without a link the button is hidden but keeps its place (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, noLink.findViewById(R.id.aaiWikipediaButton).getVisibility());
        // With only one year known, the life line shows that year alone, with no dash.
        assertEquals("1818", text(open(AuthorInfoActivity.class, 5), R.id.aaiLifeTextView));
        assertEquals("1844", text(open(AuthorInfoActivity.class, 6), R.id.aaiLifeTextView));
    }

    @Test
    public void aboutScreenShowsTheVersionAndShares() {
        InfoActivity about = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(about.getString(R.string.aiVersion), text(about, R.id.aiVersionTextView));

        about.openEmail(null);
        // Email goes through a chooser rather than to a named app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(about).getNextStartedActivity().getAction());
        about.openLike(null);
        // The rate link uses the market scheme with this app's package.
        assertEquals("market://details?id=" + PACKAGE, shadowOf(about).getNextStartedActivity().getData().toString());

        // Nothing resolves the share intent yet, so openVk shows the not-found toast and starts
        // nothing.
        about.openVk(null);
        assertEquals(about.getString(R.string.shareAppNotFound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());

        // Registers a fake app in the VK package that handles plain-text ACTION_SEND; openVk then
        // targets its activity by name.
        ResolveInfo vk = new ResolveInfo();
        vk.activityInfo = new ActivityInfo();
        vk.activityInfo.packageName = "com.vkontakte.android";
        vk.activityInfo.name = "com.vkontakte.android.SendActivity";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), vk);
        about.openVk(null);
        Intent share = shadowOf(about).getNextStartedActivity();
        assertEquals("com.vkontakte.android.SendActivity", share.getComponent().getClassName());
        assertEquals(about.getString(R.string.shareText), share.getStringExtra(Intent.EXTRA_TEXT));

        // Strict mode makes startActivity throw when no activity resolves the intent, as on a
        // device without a store app; until here the shadow accepted any intent.
        shadowOf(app()).checkActivities(true);
        // The toast is cleared so that the assertion below can only see a toast from this openLike
        // call.
        ShadowToast.reset();
        about.openLike(null);
        assertEquals("no store app for the rate link", about.getString(R.string.shareAppNotFound), ShadowToast.getTextOfLatestToast());
    }
}
