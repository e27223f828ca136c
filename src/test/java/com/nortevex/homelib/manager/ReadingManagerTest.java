/*
 * Exercises ReadingManager's storage of bookmarks and favourites through its add, select, contains
 * and delete calls, which answer with a boolean or a list. Each test builds its own manager on the
 * app context. It checks that rows stay apart by story key, or by author, name and file, and that
 * a delete by id removes exactly one row.
 */
package com.nortevex.homelib.manager;

import static com.nortevex.homelib.AppTestSupport.*;
import static org.junit.Assert.*;

import com.nortevex.homelib.model.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The user's bookmarks and favourites. */
@RunWith(RobolectricTestRunner.class)
public class ReadingManagerTest {

    @Test
    public void bookmarksBelongToTheirStoryAndDeleteById() {
        ReadingManager reading = new ReadingManager(app());
        // Bookmarks are keyed by a story string: two here share "A - B" and one goes to "A - C".
        assertTrue(reading.addBookmark("A - B", "first", 10));
        assertTrue(reading.addBookmark("A - B", "second", 20));
        assertTrue(reading.addBookmark("A - C", "other", 5));

        ArrayList<Bookmark> bookmarks = reading.selectBookmarks("A - B");
        assertEquals(2, bookmarks.size());
        // A story with no bookmarks gives an empty list, not null.
        assertEquals(0, reading.selectBookmarks("X - Y").size());
        // Deleting the first "A - B" bookmark by its id leaves one there and leaves the "A - C"
        // bookmark alone.
        assertTrue(reading.deleteBookmark(bookmarks.get(0).getId()));
        assertEquals(1, reading.selectBookmarks("A - B").size());
        assertEquals(1, reading.selectBookmarks("A - C").size());
    }

    @Test
    public void favouritesAreFoundByAuthorNameAndFile() {
        ReadingManager reading = new ReadingManager(app());
        assertTrue(reading.addFavourite("A", "B", "b.txt"));
        assertTrue(reading.containsFavourite("A", "B", "b.txt"));
        assertFalse(reading.containsFavourite("A", "B", "c.txt"));
        assertFalse("a null argument is reported as not found", reading.containsFavourite("A", "B", null));

        // The favourite added above is the only one, so index 0 is its row.
        assertTrue(reading.deleteFavourite(reading.selectFavourites().get(0).getId()));
        assertFalse(reading.containsFavourite("A", "B", "b.txt"));
        assertEquals(0, reading.selectFavourites().size());
    }
}
