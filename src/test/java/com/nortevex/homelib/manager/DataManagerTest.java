/*
 * Tests DataManager against the bundled library database and against a hand-made one written at
 * the copied path. A stored copy whose homelib version equals DATABASE_VERSION is kept, and one
 * with another version is replaced by the asset; the two version tests tell these apart by the
 * lone 'Stored' author. The query tests then check counts, ordering, caching, and the null or
 * empty results for unknown ids, categories and names.
 */
package com.nortevex.homelib.manager;

import static com.nortevex.homelib.AppTestSupport.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.nortevex.homelib.model.Author;
import com.nortevex.homelib.model.Chapter;
import com.nortevex.homelib.model.FullStory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The library database: the version and copy rule, and the queries the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Before
    public void setUp() {
        deleteCopiedDatabase();
    }

    @After
    public void tearDown() {
        deleteCopiedDatabase();
    }

    private static void storeDatabase(int version) {
        // Writes a minimal database at the copied path: a homelib table with the given version and
        // an author table holding one author named 'Stored'.
        COPIED_DATABASE.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(COPIED_DATABASE, null);
        db.execSQL("CREATE TABLE homelib (id INTEGER PRIMARY KEY, version INTEGER)");
        db.execSQL("CREATE TABLE author (id INTEGER PRIMARY KEY, name TEXT, file TEXT, born TEXT, dead TEXT, wiki TEXT, featured INTEGER, shortName TEXT, categoryId INTEGER)");
        db.execSQL("INSERT INTO homelib VALUES (1, ?)", new Object[]{version});
        db.execSQL("INSERT INTO author VALUES (1, 'Stored', 'x.png', '', '', '', 0, 'Stored', 0)");
        db.close();
    }

    @Test
    public void storedDatabaseOfAnotherVersionIsReplacedByTheAsset() {
        // Version 6 differs from the current one, so the seven Russian authors come from the
        // asset.
        storeDatabase(6);
        ArrayList<Author> authors = new DataManager(app()).selectAuthors(DataManager.CATEGORY_RUSSIAN);
        assertEquals(7, authors.size());
        assertEquals("Гоголь Николай Васильевич", authors.get(0).getName());
    }

    @Test
    public void storedDatabaseOfTheCurrentVersionIsKept() {
        storeDatabase(DataManager.DATABASE_VERSION);
        ArrayList<Author> authors = new DataManager(app()).selectAuthors(DataManager.CATEGORY_RUSSIAN);
        assertEquals(1, authors.size());
        assertEquals("Stored", authors.get(0).getName());
    }

    @Test
    public void authorQueries() {
        DataManager data = new DataManager(app());
        assertEquals(2, data.selectAuthors(DataManager.CATEGORY_FOREIGN).size());
        // Repeated calls for one category return the same list instance, so callers share it. An
        // unknown category, 5, gives null rather than an empty list.
        assertSame(data.selectAuthors(DataManager.CATEGORY_RUSSIAN), data.selectAuthors(DataManager.CATEGORY_RUSSIAN));
        assertNull(data.selectAuthors(5));

        // The flag decides whether the author's stories are loaded: true fills them, false leaves
        // them null. An unknown id gives null.
        Author chekhov = data.selectAuthor(1, true);
        assertEquals("Чехов А. П.", chekhov.getShortName());
        assertEquals(2, chekhov.getStories().size());
        assertNull(data.selectAuthor(1, false).getStories());
        assertNull(data.selectAuthor(99, true));

        // An empty query finds no author; the upper-case name with true finds one, and the
        // lower-case name with false finds none.
        assertEquals(0, data.selectAuthors("", true).size());
        assertEquals(1, data.selectAuthors("УАЙЛЬД", true).size());
        assertEquals(0, data.selectAuthors("уайльд", false).size());
    }

    @Test
    public void storyAndChapterQueries() {
        DataManager data = new DataManager(app());
        FullStory story = data.selectFullStory(3);
        assertEquals("Пушкин Александр Сергеевич", story.getAuthorName());
        assertEquals("pushkin_vystrel.txt", story.getFile());
        assertNull(data.selectFullStory(99));
        // Lookup by author, title and file needs all three to match: the right author and title
        // with another file name give null.
        assertEquals(3, data.selectFullStory("Пушкин Александр Сергеевич", "Выстрел", "pushkin_vystrel.txt").getId());
        assertNull(data.selectFullStory("Пушкин Александр Сергеевич", "Выстрел", "other.txt"));

        // Chapters come back in their stored order, and a story without chapters gives an empty
        // list. A null search query also gives an empty list rather than failing.
        ArrayList<Chapter> chapters = data.selectChapters(3);
        assertEquals("Глава первая", chapters.get(0).getName());
        assertEquals("Глава вторая", chapters.get(1).getName());
        assertEquals(0, data.selectChapters(1).size());

        assertEquals(1, data.selectFullStories("ПРИНЦ", true).size());
        assertEquals(0, data.selectFullStories("принц", false).size());
        assertEquals(0, data.selectFullStories(null, true).size());
    }
}
