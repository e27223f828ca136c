/*
 * Reads authors, stories and chapters from a bundled read-only SQLite file. Every query first
 * calls openDatabase, which opens the file in the app's data folder and checks its version row.
 * When the file is missing, unreadable or of another version, the asset is copied over it and
 * opened once more. The open connection is kept in mDatabase and reused, and no method closes it.
 * Author lists per category are cached after the first load, and queries return null or empty
 * results when no database could be opened.
 */
package com.nortevex.homelib.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortevex.homelib.model.Author;
import com.nortevex.homelib.model.Chapter;
import com.nortevex.homelib.model.FullStory;
import com.nortevex.homelib.model.Story;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DataManager {

    public final static int CATEGORY_RUSSIAN = 0;
    public final static int CATEGORY_FOREIGN = 1;
    /**
     * Names both the asset to copy and the file it is written to.
     */
    static String DATABASE_NAME = "home_lib.sqlite";
    /**
     * Must equal the version in the homelib table of the bundled asset, or every open triggers a
     * fresh copy.
     */
    static int DATABASE_VERSION = 7;
    /**
     * Null until a file opened and passed the version check.
     */
    SQLiteDatabase mDatabase;
    Context mContext;
    /**
     * Filled on first request and then returned as the same instance to every caller.
     */
    ArrayList<Author> mRussianAuthors;
    ArrayList<Author> mForeignAuthors;


    public DataManager(Context context) {
        mContext = context;
    }

    /**
     * Preloads only the Russian list; if the database cannot be opened an empty list is cached and
     * not retried.
     */
    public void loadAuthors() {
        if (mRussianAuthors == null) {
            mRussianAuthors = selectAuthors(CATEGORY_RUSSIAN);
        }
    }

    /**
     * An unknown category id returns null. The returned list is the cached one, so changes made by
     * a caller are seen by later callers.
     */
    public ArrayList<Author> selectAuthors(int categoryId) {
        ArrayList<Author> authors = null;
        switch (categoryId) {
            case CATEGORY_RUSSIAN:
                if (mRussianAuthors == null) {
                    mRussianAuthors = selectAuthorsInner(CATEGORY_RUSSIAN);
                }
                authors = mRussianAuthors;
                break;

            case CATEGORY_FOREIGN:
                if (mForeignAuthors == null) {
                    mForeignAuthors = selectAuthorsInner(CATEGORY_FOREIGN);
                }
                authors = mForeignAuthors;
                break;
        }

        return authors;
    }

    /**
     * Returns null when no row matches or no database is open. With withStories set, each story
     * row of the author is added in the order the query returns them.
     */
    public Author selectAuthor(int authorId, boolean withStories) {
        Author author = null;

        openDatabase();

        if (mDatabase != null) {
            final String[] PROJECTION = {
                    "id",
                    "name",
                    "file",
                    "born",
                    "dead",
                    "wiki",
                    "featured",
                    "shortName"
            };

            Cursor cursor = mDatabase.query("author", PROJECTION, "id = " + authorId, null, null, null, null);

            if (cursor.moveToFirst()) {
                // A featured value of 1 becomes true; any other value becomes false.
                author = new Author(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getInt(6) == 1,
                        cursor.getString(7)
                );
            }

            cursor.close();

            if (withStories && author != null) {
                final String[] PROJECTION_STORIES = {
                        "id",
                        "name",
                        "file",
                };

                cursor = mDatabase.query("story", PROJECTION_STORIES, "authorId = " + authorId, null, null, null, null);

                if (cursor.moveToFirst()) {
                    do {
                        Story story = new Story(
                                cursor.getInt(0),
                                cursor.getString(1),
                                cursor.getString(2)
                        );
                        author.addStory(story);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

        }


        return author;
    }

    /**
     * Filtering happens in Java: every author row in scope is read and kept when its full name
     * contains the pattern, ignoring case, so "OV" matches a name containing "ov". The short name
     * is not searched. A null or empty pattern returns an empty list without opening the database.
     */
    public ArrayList<Author> selectAuthors(String pattern, boolean includeForeignAuthors) {
        ArrayList<Author> resultAuthors = new ArrayList<Author>();

        if (pattern != null && pattern.length() > 0) {
            openDatabase();

            if (mDatabase != null) {
                final String[] PROJECTION = {
                        "id",
                        "name",
                        "shortName"
                };

                // An empty selection adds no WHERE clause, so all categories are read.
                String selection = includeForeignAuthors ? "" : "categoryId = " + CATEGORY_RUSSIAN;

                Cursor cursor = mDatabase.query("author", PROJECTION, selection, null, null, null, null);

                if (cursor.moveToFirst()) {
                    do {
                        // Only id, name and short name are filled for search results.
                        Author author = new Author(
                                cursor.getInt(0),
                                cursor.getString(1),
                                null, // file
                                null, // born
                                null, // dead
                                null, // wiki
                                false, // featured
                                cursor.getString(2)
                        );
                        if (author.getName().toLowerCase().contains(pattern.toLowerCase())) {
                            resultAuthors.add(author);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        return resultAuthors;
    }

    /**
     * Returns the first row with this id, or null when none exists or the database is closed.
     */
    public FullStory selectFullStory(int storyId) {
        FullStory story = null;

        openDatabase();

        if (mDatabase != null) {
            final String[] PROJECTION = {
                    "id",
                    "authorName",
                    "name",
                    "file"
            };

            Cursor cursor = mDatabase.query("story", PROJECTION, "id = " + storyId, null, null, null, null);

            if (cursor.moveToNext()) {
                story = new FullStory(cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3)
                );
            }
            cursor.close();
        }

        return story;
    }

    /**
     * Looks a story up by the three values saved for a favourite; all three must match exactly.
     */
    public FullStory selectFullStory(String authorName, String name, String file) {
        FullStory story = null;
        openDatabase();

        if (mDatabase != null) {
            final String[] PROJECTION = {
                    "id",
                    "authorName",
                    "name",
                    "file"
            };

            Cursor cursor = mDatabase.query("story", PROJECTION, "authorName = ? AND name = ? AND file = ? ",
                    new String[]{
                            authorName,
                            name,
                            file
                    }, null, null, null);

            if (cursor.moveToNext()) {
                story = new FullStory(cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3)
                );
            }
            cursor.close();
        }

        return story;
    }


    /**
     * Same in-Java filtering as the author search, but on the story name, and the file is left
     * null in each result.
     */
    public ArrayList<FullStory> selectFullStories(String pattern, boolean includeForeignAuthors) {
        ArrayList<FullStory> stories = new ArrayList<FullStory>();

        if (pattern != null && pattern.length() > 0) {
            openDatabase();
            if (mDatabase != null) {
                String selection = includeForeignAuthors ? null : "categoryId = " + CATEGORY_RUSSIAN;
                final String[] columns = {
                        "id",
                        "authorName",
                        "name"
                };
                Cursor cursor = mDatabase.query("story", columns, selection, null, null, null, null);

                while (cursor.moveToNext()) {
                    FullStory story = new FullStory(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            null);
                    if (story.getName().toLowerCase().contains(pattern.toLowerCase())) {
                        stories.add(story);
                    }
                }
                cursor.close();
            }
        }
        return stories;
    }

    /**
     * Chapters come back ordered by their id, and only their names are read.
     */
    public ArrayList<Chapter> selectChapters(int storyId) {
        ArrayList<Chapter> chapters = new ArrayList<Chapter>();

        openDatabase();

        if (mDatabase != null) {
            final String[] PROJECTION = {
                    "name"
            };

            Cursor cursor = mDatabase.query("chapter", PROJECTION, "storyId = " + storyId, null, null, null, "id");

            if (cursor.moveToFirst()) {
                do {
                    Chapter chapter = new Chapter(
                            cursor.getString(0)
                    );
                    chapters.add(chapter);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return chapters;
    }

    /**
     * Loads one category sorted by name; used by the cache in selectAuthors.
     */
    ArrayList<Author> selectAuthorsInner(int categoryId) {
        ArrayList<Author> authors = new ArrayList<Author>();

        openDatabase();

        if (mDatabase != null) {
            final String[] PROJECTION = {
                    "id",
                    "name",
                    "file",
                    "born",
                    "dead",
                    "wiki",
                    "featured",
                    "shortName"
            };

            Cursor cursor = mDatabase.query("author", PROJECTION, "categoryId=" + categoryId, null, null, null, "name");

            if (cursor.moveToFirst()) {
                do {
                    Author author = new Author(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getInt(6) == 1,
                            cursor.getString(7)
                    );
                    authors.add(author);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return authors;
    }


    // database helper

    void openDatabase() {
        // already is open
        if (mDatabase != null) {
            // Returning here keeps one connection for the life of this object.
            return;
        }

        // open database
        boolean isDatabaseCorrect = openDatabaseInner();
        // A missing file, wrong version or error while opening all lead to a fresh copy from the
        // assets.
        if (!isDatabaseCorrect) {
            // copy database from assets to data/data/name/database
            boolean isCopied = copyDatabase();
            if (isCopied) {
                // The second result is not checked; if this open fails too, mDatabase stays null,
                // callers get empty or null results, and the next call tries the copy again.
                openDatabaseInner();
            }
        }
    }

    /**
     * A missing version row leaves version 0, which never matches, so the database is treated as
     * outdated. Any exception while opening or querying returns false and leaves no database open.
     */
    boolean openDatabaseInner() {
        try {
            // Opened read-only, so nothing in this class can change the catalogue.
            mDatabase = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
            // The expected version is stored in row 1 of the homelib table.
            Cursor cursor = mDatabase.query("homelib", new String[]{"version"}, "id = 1", null, null, null, null);

            int version = 0;

            if (cursor.moveToFirst()) {
                version = cursor.getInt(0);
            }
            cursor.close();

            if (version != DATABASE_VERSION) {
                mDatabase.close();
                mDatabase = null;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A file that opened but could not be checked is closed like an outdated one.
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
        }
        return false;
    }

    // copy database from assets to database directory
    boolean copyDatabase() {
        // If the folder cannot be created, opening the output file below throws and the copy
        // returns false.
        File dir = new File(getDatabaseDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        BufferedInputStream reader = null;
        try {
            // A missing asset returns false before any file is written.
            reader = new BufferedInputStream(mContext.getAssets()
                    .open(DATABASE_NAME));
        } catch (Exception e) {
            return false;
        }

        OutputStream writer = null;
        try {
            try {
                // Replaces any existing file at the target path.
                writer = new BufferedOutputStream(new FileOutputStream(new File(
                        getDatabasePath())));

                byte[] buffer = new byte[1024 * 32];
                int length;
                // Copies in 32 KB blocks until read reports the end of the stream.
                while ((length = reader.read(buffer)) > 0) {
                    writer.write(buffer, 0, length);
                }
            } finally {
                if (writer != null)
                    writer.close();
            }
        } catch (Exception e) {
            // The writer is already closed by the finally block; only the reader is left to close
            // here.
            try {
                reader.close();
            } catch (Exception t) {
            }
            return false;
        }

        try {
            reader.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Built from the package name, so each app variant gets its own folder.
     */
    String getDatabaseDir() {
        return "/data/data/" + mContext.getPackageName() + "/database";
    }

    String getDatabasePath() {
        return getDatabaseDir() + "/" + DATABASE_NAME;
    }
}
