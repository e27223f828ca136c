/*
 * Drives the story reader screens end to end under Robolectric, using the sample library that the
 * rule sets up for each test. Helpers open a StoryActivity by id and wait until its pages are laid
 * out. They then simulate taps on the pager, seek-bar drags and button clicks, and read back the
 * activity's package-visible paging fields. Contents, search and settings start as separate
 * activities; a test fetches the started one, acts in it, hands its result intent back to the
 * reader and waits for the pages again. On a large-screen configuration, search and settings run
 * as dialog fragments inside the reader instead.
 */
package com.nortevex.homelib.activity;

import static com.nortevex.homelib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortevex.homelib.fragments.SettingsFragment;
import com.nortevex.homelib.fragments.StorySearchFragment;
import com.nortevex.homelib.manager.SettingsManager;
import com.nortevex.homelib.manager.StoryManager;
import com.nortevex.homelib2_free.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading a story, night mode and full screen, bookmarks, favourites, contents, search, settings. */
@RunWith(RobolectricTestRunner.class)
public class StoryReaderTest {
    /**
     * Key under which the reading manager stores bookmarks for story 1; the bookmark tests count
     * and read them through it.
     */
    private static final String CHEKHOV_STORY_KEY = "Чехов Антон Павлович - Смерть чиновника";

    /**
     * The story ids 1, 2 and 3 and every text assertion below depend on the library this rule sets
     * up.
     */
    @Rule
    public final TestRule sampleLibrary = sampleLibrary();

    /**
     * Puts the story id in the "id" extra and runs setup() so the reader is created, started and
     * resumed, then blocks until paging is done. Tests must open the reader this way rather than
     * build it directly, or the page fields are read before they are filled.
     */
    static StoryActivity openStory(int id) throws Exception {
        Intent intent = new Intent(app(), StoryActivity.class).putExtra("id", id);
        StoryActivity story = Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
        waitForPages(story);
        return story;
    }

    static void waitForPages(final StoryActivity story) throws Exception {
        // Pages count as ready only when the count is above zero and the index label is visible,
        // so both are awaited together. Call this again after anything that re-lays the pages,
        // such as a mode switch, a returned result or a settings change.
        waitFor(() -> story.mCurrentPageCount > 0 && story.mPageIndexTextView.getVisibility() == View.VISIBLE);
    }

    /**
     * Reads the "current / total" page label, e.g. "2 / 9"; tests compare it with strings built
     * from the live page count.
     */
    static String label(Activity story) {
        return ((TextView) story.findViewById(R.id.astPageIndexTextView)).getText().toString();
    }

    /**
     * Sends a down and an up 20 ms apart, at the same x and at y 50, to the first child of the
     * book container, which reads as a tap. An x near the right edge (width - 5) turns forward,
     * near the left (5) turns back, and the middle toggles the header. passTime(400) follows so
     * the tap's effects are in place before the caller asserts.
     */
    static void tap(StoryActivity story, float x) {
        View pager = ((ViewGroup) story.findViewById(R.id.bookContainer)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 50, 0));
        passTime(400);
    }

    /** The current page starts at or before offset and the next one after it. */
    static void assertPageShows(StoryActivity story, int offset) {
        int first = story.mCurrentPageIndex * story.mCurrentPageLineCount;
        int next = first + story.mCurrentPageLineCount;
        assertTrue(story.mCurrentStoryLineRanges.get(first).location <= offset);
        assertTrue(next >= story.mCurrentStoryLineRanges.size() || story.mCurrentStoryLineRanges.get(next).location > offset);
        // Also checks that the stored page offset is the start of the page's first line and that
        // the label matches the zero-based index, e.g. index 2 shows "3 / N".
        assertEquals(story.mCurrentStoryLineRanges.get(first).location, story.mCurrentPageOffset);
        assertEquals((story.mCurrentPageIndex + 1) + " / " + story.mCurrentPageCount, label(story));
    }

    /**
     * Width of the pager view, used to place taps relative to its edges and to derive the line
     * width.
     */
    static int pagerWidth(StoryActivity story) {
        return ((ViewGroup) story.findViewById(R.id.bookContainer)).getChildAt(0).getWidth();
    }

    @Test
    public void storyIsReadFromTheExpansionFileAndPaged() throws Exception {
        // Story 1's text begins with the title line, a blank line and then the first sentence. It
        // must split into more than three pages and open on page 1.
        StoryActivity story = openStory(1);

        String text = story.mStoryManager.getStoryText();
        assertTrue(text.startsWith("Смерть чиновника\n\nВ один прекрасный вечер"));
        assertTrue(story.mCurrentPageCount > 3);
        assertEquals("1 / " + story.mCurrentPageCount, label(story));
        // The title bar joins the author's full name and the story title, the title in double
        // quotes.
        assertEquals("Чехов Антон Павлович \"Смерть чиновника\"",
                ((TextView) story.findViewById(R.id.astTitleTextView)).getText().toString());
    }

    @Test
    public void tapZonesAndSeekBarTurnPagesAndTheOffsetReopens() throws Exception {
        StoryActivity story = openStory(1);
        int width = pagerWidth(story);

        // Forward from page 1 to 2, back to 1, and a further back tap on page 1 leaves it there.
        tap(story, width - 5);
        assertEquals("2 / " + story.mCurrentPageCount, label(story));
        tap(story, 5);
        assertEquals("1 / " + story.mCurrentPageCount, label(story));
        tap(story, 5);
        assertEquals("the first page has no previous one", "1 / " + story.mCurrentPageCount, label(story));

        SeekBar seekBar = story.findViewById(R.id.astPageSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        listener.onProgressChanged(seekBar, 2, true);
        listener.onStopTrackingTouch(seekBar);
        passTime(10);
        assertEquals("3 / " + story.mCurrentPageCount, label(story));
        int offset = story.mCurrentPageOffset;
        assertEquals(story.mCurrentStoryLineRanges.get(2 * story.mCurrentPageLineCount).location, offset);

        // A second reader for the same story opens at the offset the first one left, so the
        // reading position outlives the activity.
        StoryActivity reopened = openStory(1);
        assertEquals(offset, reopened.mCurrentPageOffset);
        assertEquals("3 / " + reopened.mCurrentPageCount, label(reopened));
    }

    @Test
    public void nightModeFullScreenAndAutoHide() throws Exception {
        StoryActivity story = openStory(1);
        View header = story.findViewById(R.id.astHeaderLinearLayout);
        SeekBar day = story.findViewById(R.id.astPageSeekBar);
        SeekBar night = story.findViewById(R.id.astPageSeekBarNight);
        assertEquals(View.VISIBLE, day.getVisibility());

        // The mode button flips the stored night-mode setting and re-lays the pages, hence the
        // wait. Afterwards the night seek bar replaces the day one (the day bar becomes INVISIBLE,
        // not GONE) and the page label takes the night color.
        story.findViewById(R.id.astModeButton).performClick();
        waitForPages(story);
        assertTrue(app().getSettingsManager().getNightMode());
        assertEquals(View.VISIBLE, night.getVisibility());
        assertEquals(View.INVISIBLE, day.getVisibility());
        assertEquals(story.getResources().getColor(R.color.astPageNight),
                ((TextView) story.findViewById(R.id.astPageIndexTextView)).getCurrentTextColor());

        // A middle tap hides the header and a second one shows it again. With the header still
        // visible after 6000 ms, the test shows that a manual toggle stops the automatic hide.
        tap(story, pagerWidth(story) / 2f);
        assertEquals(View.INVISIBLE, header.getVisibility());
        tap(story, pagerWidth(story) / 2f);
        assertEquals(View.VISIBLE, header.getVisibility());
        passTime(6000);
        assertEquals("the manual toggle cancels the auto-hide", View.VISIBLE, header.getVisibility());

        // A freshly opened story shows its header at first and hides both header and footer by
        // itself within 5000 ms; this is the auto-hide the manual toggle above suppresses.
        StoryActivity fresh = openStory(2);
        View freshHeader = fresh.findViewById(R.id.astHeaderLinearLayout);
        assertEquals(View.VISIBLE, freshHeader.getVisibility());
        passTime(5000);
        assertEquals(View.INVISIBLE, freshHeader.getVisibility());
        assertEquals(View.INVISIBLE, fresh.findViewById(R.id.astFooterRelativeLayout).getVisibility());
    }

    @Test
    public void bookmarkButtonAddsThenRemovesTheBookmarkAtThisOffset() throws Exception {
        StoryActivity story = openStory(1);
        // Moves to page 2 so the bookmark's offset is not the start of the text.
        tap(story, pagerWidth(story) - 5);

        // The button toggles. With no bookmark at this page offset it adds one, stores the page
        // offset and keeps a snippet that the text from that offset starts with; a second press at
        // the same offset removes it, leaving none for the story.
        story.findViewById(R.id.astBookmarkButton).performClick();
        assertEquals(story.getString(R.string.astBookmarkAdded), ShadowToast.getTextOfLatestToast());
        assertEquals(1, app().getReadingManager().selectBookmarks(CHEKHOV_STORY_KEY).size());
        assertEquals(story.mCurrentPageOffset, app().getReadingManager().selectBookmarks(CHEKHOV_STORY_KEY).get(0).getOffset());
        assertTrue(story.mStoryManager.getStoryText().substring(story.mCurrentPageOffset)
                .startsWith(app().getReadingManager().selectBookmarks(CHEKHOV_STORY_KEY).get(0).getSnippet()));

        story.findViewById(R.id.astBookmarkButton).performClick();
        assertEquals(story.getString(R.string.astBookmarkDeleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app().getReadingManager().selectBookmarks(CHEKHOV_STORY_KEY).size());
    }

    @Test
    public void favouriteButtonAddsOnce() throws Exception {
        StoryActivity story = openStory(1);

        // The second press adds no duplicate; it reports that the story is already a favourite,
        // and the list still holds one entry, recorded by the story's file name.
        story.findViewById(R.id.astFavouriteButton).performClick();
        assertEquals(story.getString(R.string.asFavouriteSuccess), ShadowToast.getTextOfLatestToast());
        story.findViewById(R.id.astFavouriteButton).performClick();
        assertEquals(story.getString(R.string.asFavouriteAlready), ShadowToast.getTextOfLatestToast());
        assertEquals(1, app().getReadingManager().selectFavourites().size());
        assertEquals("chekhov_smert_chinovnika.txt", app().getReadingManager().selectFavourites().get(0).getFile());
    }

    @Test
    public void contentsChapterJumpsToItsText() throws Exception {
        // Story 3 has two chapters and no bookmarks, so the contents screen opens on the
        // empty-bookmarks label. The image view switches to the chapter list and hides the
        // no-contents label.
        StoryActivity story = openStory(3);
        story.findViewById(R.id.astContentButton).performClick();
        StoryContentActivity contents = followStartedActivity(story, StoryContentActivity.class);

        assertEquals(View.VISIBLE, contents.findViewById(R.id.noBookmarksLabel).getVisibility());
        contents.findViewById(R.id.ascContentImageView).performClick();
        ListView chapters = contents.findViewById(R.id.contentListView);
        assertEquals(View.VISIBLE, chapters.getVisibility());
        assertEquals(View.GONE, contents.findViewById(R.id.noContentssLabel).getVisibility());
        assertEquals(2, chapters.getAdapter().getCount());
        View row = chapters.getAdapter().getView(1, null, chapters);
        assertEquals("Глава вторая", ((TextView) row.findViewById(R.id.licTextView)).getText().toString());

        // Clicking the second chapter finishes the contents screen with a result. The result is
        // handed to the reader with receiveResult; the reader then re-lays and must land past page
        // 1, on the page that holds the chapter heading.
        chapters.performItemClick(row, 1, 1);
        assertTrue(contents.isFinishing());
        shadowOf(story).receiveResult(new Intent(story, StoryContentActivity.class), Activity.RESULT_OK,
                shadowOf(contents).getResultIntent());
        waitForPages(story);
        assertTrue(story.mCurrentPageIndex > 0);
        assertPageShows(story, story.mStoryManager.getStoryText().indexOf("Глава вторая"));
    }

    @Test
    public void contentsBookmarkJumpsAndItsDeleteButtonAsksFirst() throws Exception {
        StoryActivity story = openStory(1);
        // Two forward taps reach page 3, where the bookmark is set, and two back taps return to
        // page 1, so the jump from the bookmark list is a real move.
        tap(story, pagerWidth(story) - 5);
        tap(story, pagerWidth(story) - 5);
        int bookmarked = story.mCurrentPageOffset;
        story.findViewById(R.id.astBookmarkButton).performClick();
        tap(story, 5);
        tap(story, 5);

        story.findViewById(R.id.astContentButton).performClick();
        StoryContentActivity contents = followStartedActivity(story, StoryContentActivity.class);
        ListView bookmarks = contents.findViewById(R.id.bookmarksListView);
        assertEquals(View.VISIBLE, bookmarks.getVisibility());
        assertEquals(View.GONE, contents.findViewById(R.id.noBookmarksLabel).getVisibility());
        assertEquals(1, bookmarks.getAdapter().getCount());

        // The single bookmark row leads back to its offset, which is page 3 again.
        bookmarks.performItemClick(null, 0, 0);
        shadowOf(story).receiveResult(new Intent(story, StoryContentActivity.class), Activity.RESULT_OK,
                shadowOf(contents).getResultIntent());
        waitForPages(story);
        assertEquals(bookmarked, story.mCurrentPageOffset);
        assertEquals("3 / " + story.mCurrentPageCount, label(story));

        // A new contents screen for story 1 is built directly to test deletion. The row's delete
        // button opens a confirmation dialog: the negative button keeps the bookmark, and the
        // positive one removes it from storage and from the list adapter.
        StoryContentActivity again = Robolectric.buildActivity(StoryContentActivity.class,
                new Intent(app(), StoryContentActivity.class).putExtra("id", 1)).setup().get();
        ListView list = again.findViewById(R.id.bookmarksListView);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.deleteBookMark).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, app().getReadingManager().selectBookmarks(CHEKHOV_STORY_KEY).size());

        row.findViewById(R.id.deleteBookMark).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, app().getReadingManager().selectBookmarks(CHEKHOV_STORY_KEY).size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void searchInTheStoryFindsMatchesAndJumps() throws Exception {
        StoryActivity story = openStory(1);
        story.findViewById(R.id.astSearchButton).performClick();
        StorySearchActivity search = followStartedActivity(story, StorySearchActivity.class);
        EditText query = search.findViewById(R.id.assSearchEditText);
        ListView results = search.findViewById(R.id.assListView);

        // The query is typed with a capital letter while the expected count is taken from the
        // lowercased text, so matching must ignore case. Stepping by the query's length (4) counts
        // non-overlapping matches, and the result list must hold exactly that many.
        query.setText("Бриз");
        search.findViewById(R.id.assSearchButton).performClick();
        String text = story.mStoryManager.getStoryText().toLowerCase();
        int expected = 0;
        for (int i = text.indexOf("бриз"); i != -1; i = text.indexOf("бриз", i + 4)) {
            expected++;
        }
        assertEquals(expected, results.getAdapter().getCount());
        assertTrue(expected > 1);
        // Each result row shows a snippet that begins with "..." and contains the match in lower
        // case.
        TextView snippet = results.getAdapter().getView(0, null, results).findViewById(R.id.liiTextView);
        assertTrue(snippet.getText().toString().startsWith("...") && snippet.getText().toString().contains("бриз"));

        // Choosing the second result finishes the search with a result, which is passed back to
        // the reader. The reader must then show the page holding the second occurrence, found by
        // searching again from just after the first.
        results.performItemClick(null, 1, 1);
        assertTrue(search.isFinishing());
        shadowOf(story).receiveResult(new Intent(story, StorySearchActivity.class), Activity.RESULT_OK,
                shadowOf(search).getResultIntent());
        waitForPages(story);
        assertPageShows(story, text.indexOf("бриз", text.indexOf("бриз") + 4));
    }

    @Test
    public void shortSearchShowsTheAlertAndKeepsResults() throws Exception {
        // STORY_KEY hands the search screen its text directly, with no reader behind it.
        Intent intent = new Intent(app(), StorySearchActivity.class).putExtra(StorySearchActivity.STORY_KEY, "Один два три");
        StorySearchActivity search = Robolectric.buildActivity(StorySearchActivity.class, intent).setup().get();
        EditText query = search.findViewById(R.id.assSearchEditText);
        ListView results = search.findViewById(R.id.assListView);
        query.setText("один");
        search.findViewById(R.id.assSearchButton).performClick();
        assertEquals(1, results.getAdapter().getCount());

        // A three-letter query is refused with an alert titled by assEnterSymbols, whereas the
        // four-letter query before it was accepted. The earlier single result stays in the list
        // and is not cleared.
        query.setText("два");
        search.findViewById(R.id.assSearchButton).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(search.getString(R.string.assEnterSymbols),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void searchFindsAMatchAtTheEndOfATextThatLowerCasingLengthens() {
        // Each capital dotted I lower-cases to two characters.
        Intent intent = new Intent(app(), StorySearchActivity.class).putExtra(StorySearchActivity.STORY_KEY, "İİİİİİ İzmir. Конец");
        // Seven such capitals make the lowercased text seven characters longer than the original,
        // so positions in the two copies no longer line up near the final word. The match at the
        // very end must still be listed once.
        StorySearchActivity search = Robolectric.buildActivity(StorySearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.assSearchEditText)).setText("конец");
        search.findViewById(R.id.assSearchButton).performClick();
        assertEquals(1, ((ListView) search.findViewById(R.id.assListView)).getAdapter().getCount());
    }

    @Test
    public void settingsSavedInSettingsActivityReLayThePages() throws Exception {
        StoryActivity story = openStory(1);
        // Story 1's page count before the change, kept to compare with the re-laid count.
        int pagesBefore = story.mCurrentPageCount;
        story.findViewById(R.id.astSettingsButton).performClick();
        SettingsActivity settings = followStartedActivity(story, SettingsActivity.class);

        // Six presses raise the text size to 24, and the font, background and text color buttons
        // pick Arial, background 2 and color 3. OK finishes the screen with a result flagged as
        // changed, and the settings manager already holds every new value.
        Button plus = settings.findViewById(R.id.asePlusButton);
        for (int i = 0; i < 6; i++) {
            plus.performClick();
        }
        settings.findViewById(R.id.aseArialButton).performClick();
        settings.findViewById(R.id.aseBackgroundColor2Button).performClick();
        settings.findViewById(R.id.aseTextColor3Button).performClick();
        settings.findViewById(R.id.okButton).performClick();

        assertTrue(settings.isFinishing());
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra(SettingsFragment.SETTINGS_CHANGED_KEY, false));
        SettingsManager manager = app().getSettingsManager();
        assertEquals(24, manager.getTextSize());
        assertEquals(SettingsManager.ARIAL, manager.getTextFont());
        assertEquals(2, manager.getBackground());
        assertEquals(3, manager.getTextColor());

        // The page label was already visible before the change, so the wait also requires the line
        // ranges for the new width, pixel size and Arial font to be loaded. The larger text then
        // needs more pages, and the reader reopens on page 1.
        shadowOf(story).receiveResult(new Intent(story, SettingsActivity.class), Activity.RESULT_OK, result);
        waitFor(() -> story.mStoryManager.getStoryLineRangesState(pageWidth(story),
                textSizePx(story), SettingsManager.ARIAL) == StoryManager.STORY_LINE_RANGES_LOADED
                && story.mPageIndexTextView.getVisibility() == View.VISIBLE);
        assertTrue(story.mCurrentPageCount > pagesBefore);
        assertEquals("1 / " + story.mCurrentPageCount, label(story));
    }

    /**
     * Line width that the reader's PageMode derives from the pager width; with the pixel text size
     * and the font, it selects the line ranges asked about in the wait above.
     */
    static int pageWidth(StoryActivity story) {
        return new PageMode(story).calculateLineWidth(pagerWidth(story));
    }

    /**
     * Converts the stored size from sp to pixels with the display's scaledDensity and truncates,
     * e.g. 24 sp at 1.5 gives 36.
     */
    static int textSizePx(StoryActivity story) {
        return (int) (app().getSettingsManager().getTextSize() * story.getResources().getDisplayMetrics().scaledDensity);
    }

    @Test
    public void settingsOkWithoutChangesWritesNothing() throws Exception {
        // Touching the brightness bar without moving it, then pressing OK, must neither flag a
        // change nor write anything. The extra is read with a default of true, so the check fails
        // unless the result explicitly says false. The brightness must also stay 0.5, and no text
        // size or font key may appear in the default preferences.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SeekBar brightness = settings.findViewById(R.id.brightnessSeekBar);
        SeekBar.OnSeekBarChangeListener touch = shadowOf(brightness).getOnSeekBarChangeListener();
        touch.onStartTrackingTouch(brightness);
        touch.onStopTrackingTouch(brightness);
        settings.findViewById(R.id.okButton).performClick();

        assertFalse(shadowOf(settings).getResultIntent().getBooleanExtra(SettingsFragment.SETTINGS_CHANGED_KEY, true));
        assertEquals("a touch without moving keeps the brightness", 0.5f, app().getSettingsManager().getBrightness(), 0f);
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app()).contains("TEXT_SIZE_KEY"));
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app()).contains("TEXT_FONT_KEY"));
    }

    @Test
    public void fontSizeButtonsStopAtTheirLimits() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Twelve presses of plus reach the upper end, where plus is disabled and the sample text
        // size is 30. Twenty-two presses of minus then reach the lower end, where minus is
        // disabled and plus is enabled again, and OK saves 8.
        Button plus = settings.findViewById(R.id.asePlusButton);
        Button minus = settings.findViewById(R.id.aseMinusButton);
        for (int i = 0; i < 12; i++) {
            plus.performClick();
        }
        assertFalse(plus.isEnabled());
        assertEquals(30f, ((TextView) settings.findViewById(R.id.aseSampleTextView)).getTextSize(), 0.01);
        for (int i = 0; i < 22; i++) {
            minus.performClick();
        }
        assertFalse(minus.isEnabled());
        assertTrue(plus.isEnabled());
        settings.findViewById(R.id.okButton).performClick();
        assertEquals(8, app().getSettingsManager().getTextSize());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenSearchAndSettingsArePopups() throws Exception {
        // With the "large" qualifier the reader inflates a layout without the top shadow view.
        // Search and settings open as dialog fragments found by tag instead of starting
        // activities, so no started activity appears after the search button.
        StoryActivity story = openStory(1);
        assertNull(story.findViewById(R.id.astTopShadowImageView));

        story.findViewById(R.id.astSearchButton).performClick();
        passTime(10);
        assertNull(shadowOf(story).getNextStartedActivity());
        StorySearchFragment search = (StorySearchFragment) story.getSupportFragmentManager().findFragmentByTag("searchFragment");
        assertTrue(search.isAdded() && search.getDialog().isShowing());
        EditText query = search.getView().findViewById(R.id.assSearchEditText);
        query.setText("генерал");
        search.getView().findViewById(R.id.assSearchButton).performClick();
        ListView results = search.getView().findViewById(R.id.assListView);
        // In the popup, picking a result moves the reader directly, with no result intent to pass
        // back.
        results.performItemClick(null, 0, 0);
        waitForPages(story);
        assertPageShows(story, story.mStoryManager.getStoryText().toLowerCase().indexOf("генерал"));

        story.findViewById(R.id.astSettingsButton).performClick();
        passTime(10);
        // Settings also run as a dialog; OK there saves background 1 and the reader re-lays its
        // pages, so the test waits for them before it ends.
        SettingsFragment settings = (SettingsFragment) story.getSupportFragmentManager().findFragmentByTag("settingsFragment");
        assertTrue(settings.getDialog().isShowing());
        settings.getView().findViewById(R.id.aseBackgroundColor1Button).performClick();
        settings.getView().findViewById(R.id.okButton).performClick();
        passTime(10);
        assertEquals(1, app().getSettingsManager().getBackground());
        waitForPages(story);
    }
}
