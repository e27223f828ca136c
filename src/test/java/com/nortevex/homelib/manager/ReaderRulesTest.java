/*
 * Checks the reading pipeline piece by piece under Robolectric, with an expansion file delivered
 * before each test through AppTestSupport. StoryManager loads text and line ranges in the
 * background, so every load is followed by waitFor until its state leaves the loading value. The
 * text test compares each story as StoryManager reads it with the source file of the same name.
 * The layout test measures every produced range with a Paint set up the same way. DataDecryptor
 * and PageMode are tested directly with fixed numbers.
 */
package com.nortevex.homelib.manager;

import static com.nortevex.homelib.AppTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Paint;

import com.nortevex.homelib.activity.PageMode;
import com.nortevex.homelib.model.FullStory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** What reading rests on: the story files' line order, the line ranges, the page arithmetic. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    @Before
    public void setUp() throws Exception {
        // Every test here loads or lays out stories, so the expansion file is delivered before
        // each one.
        deliverExpansionFile();
    }

    @Test
    public void decryptUndoesTheSwapsAtGrowingDistances() {
        // Gap 1 swaps (0,1) (2,3); gap 2 swaps (0,2) (1,3); gap 3 swaps (0,3).
        assertEquals("A\nC\nB\nD", DataDecryptor.decrypt(new ArrayList<>(Arrays.asList("A", "B", "C", "D"))));
        // A single line has no pair to swap at any gap and comes back unchanged.
        assertEquals("only", DataDecryptor.decrypt(new ArrayList<>(Arrays.asList("only"))));
    }

    /**
     * Builds a manager for a FullStory naming file, starts the load and blocks until the state
     * leaves TEXT_LOADING, so callers always see a settled state.
     */
    private static StoryManager loaded(String file) throws Exception {
        final StoryManager manager = new StoryManager(app().getSettingsManager(), app(), new FullStory(1, "A", "B", file));
        manager.loadText();
        waitFor(() -> manager.getTextState() != StoryManager.TEXT_LOADING);
        return manager;
    }

    @Test
    public void storyFilesReadBackAsTheOriginalTexts() throws Exception {
        // Loops over every source story file, so a story added to that folder is checked with no
        // change here.
        for (java.io.File file : new java.io.File("src/main/data/stories").listFiles()) {
            StoryManager manager = loaded(file.getName());
            String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertEquals(file.getName(), StoryManager.TEXT_LOADED, manager.getTextState());
            // The loaded text has no trailing newlines, so they are stripped from the source
            // before comparing; a file ending "end.\n\n" must match "end.".
            assertEquals(file.getName(), original.replaceAll("\n+$", ""), manager.getStoryText());
        }

        // A name with no story behind it must settle on TEXT_FAILED rather than stay loading.
        assertEquals(StoryManager.TEXT_FAILED, loaded("missing.txt").getTextState());
    }

    @Test
    public void lineRangesCoverTheTextWithinTheWidth() throws Exception {
        final StoryManager manager = loaded("chekhov_smert_chinovnika.txt");
        // At 80 pixels many words are wider than a line and are broken inside.
        for (final int width : new int[] {200, 80}) {
            assertLineRangesCoverTheText(manager, width);
        }
    }

    /**
     * Lays the story out at this width in Georgia at size 20, then walks the ranges in order and
     * checks that they tile the text. Each range starts where the last one ended or one blank
     * character later, fits the width when measured, and the last one ends at the end of the text.
     */
    private static void assertLineRangesCoverTheText(final StoryManager manager, final int width) throws Exception {
        final int size = 20;
        manager.loadStoryLineRanges(width, size, SettingsManager.GEORGIA);
        waitFor(() -> manager.getStoryLineRangesState(width, size, SettingsManager.GEORGIA) != StoryManager.STORY_LINE_RANGES_LOADING);
        assertEquals(StoryManager.STORY_LINE_RANGES_LOADED, manager.getStoryLineRangesState(width, size, SettingsManager.GEORGIA));
        // Ranges are asked for by width, size and typeface together: loading them for Georgia
        // leaves the same width and size in Arial at NONE.
        assertEquals(StoryManager.STORY_LINE_RANGES_NONE, manager.getStoryLineRangesState(width, size, SettingsManager.ARIAL));

        String text = manager.getStoryText();
        Paint paint = new Paint();
        paint.setTextSize(size);
        // The paint gets the same size and typeface the ranges were made with, or the width check
        // below would measure other glyphs.
        paint.setTypeface(app().getSettingsManager().loadTypeFace(SettingsManager.GEORGIA));
        int end = 0;
        for (StoryLineRange range : manager.getStoryLineRanges(width, size, SettingsManager.GEORGIA)) {
            String skipped = text.substring(end, range.location);
            // One whitespace character is the space or newline the line broke at; a longer gap
            // would mean text lost between lines.
            assertTrue("only a breaking space or newline falls between lines", skipped.trim().isEmpty() && skipped.length() <= 1);
            String line = text.substring(range.location, range.location + range.length);
            // The newline and edge spaces are dropped before measuring, since they draw nothing;
            // "word \n" is measured as "word".
            String ink = line.replace("\n", "").trim();
            android.graphics.Rect bounds = new android.graphics.Rect();
            paint.getTextBounds(ink, 0, ink.length(), bounds);
            assertTrue(line, bounds.width() <= width);
            assertTrue("a newline only ends a line", line.indexOf('\n') == -1 || line.indexOf('\n') == line.length() - 1);
            end = range.location + range.length;
        }
        // The last range must reach the end of the text, so nothing after it is left out.
        assertEquals(text.length(), end);
    }

    @Test
    public void cancelledLoadEndsFailed() throws Exception {
        final StoryManager manager = loaded("gogol_nos.txt");
        // Cancelling before the layout is requested makes that load end FAILED with no ranges,
        // instead of producing a layout.
        manager.cancel();
        manager.loadStoryLineRanges(200, 20, SettingsManager.GEORGIA);
        waitFor(() -> manager.getStoryLineRangesState(200, 20, SettingsManager.GEORGIA) != StoryManager.STORY_LINE_RANGES_LOADING);
        assertEquals(StoryManager.STORY_LINE_RANGES_FAILED, manager.getStoryLineRangesState(200, 20, SettingsManager.GEORGIA));
        assertNull(manager.getStoryLineRanges(200, 20, SettingsManager.GEORGIA));
    }

    @Test
    public void pageArithmeticUsesTheMargins() {
        // page_horizontal_margins 16dp and page_vertical_margins 12dp, one column at density 1.
        PageMode page = new PageMode(app());
        // 320 less the 16 margin on each side gives 288.
        assertEquals(288, page.calculateLineWidth(320));
        // A width must exceed 2 × 16 = 32 and a height 2 × 12 = 24, so 32 and 24 are refused and
        // 33 and 25 are the smallest sizes accepted.
        assertFalse(page.acceptContainerSize(32, 100));
        assertFalse(page.acceptContainerSize(100, 24));
        assertTrue(page.acceptContainerSize(33, 25));
        // 260 less 2 × 12 leaves 236, which holds 236 / 22 = 10.7 lines, rounded down to 10 whole
        // lines.
        assertEquals(10, page.calculatePageLinesCount(260, 22));
        // With a single column x is just the left margin, 16.
        assertEquals(16, page.calculateX(3, 10, 288));
        // Index 3 lies four line heights below the 12 top margin, 12 + 88 = 100, one line height
        // past where the line's top would be (78).
        assertEquals(12 + 4 * 22, page.calculateY(3, 22, 10));
    }
}
