/*
 * Stores the user's bookmarks and favourites in the database built by ReadingDatabaseHelper. Each
 * public method opens the database on first use through open() and then keeps the connection.
 * Every error is caught and printed, and the caller sees false for writes or null for lists.
 * close() releases the connection, and the next call opens it again.
 */
package com.nortevex.homelib.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortevex.homelib.model.Bookmark;
import com.nortevex.homelib.model.Favourite;

import java.util.ArrayList;

public class ReadingManager {
    ReadingDatabaseHelper mHelper;
    SQLiteDatabase mDatabase;
    Context mContext;

    public ReadingManager(Context context) {
        // Java assertions run only when enabled, so a null context can pass here.
        assert context != null;
        mContext = context;
    }

    public boolean addBookmark(String storyId, String snippet, int offset) {
        assert storyId != null;

        boolean result = false;
        try {
            if (mDatabase == null) {
                open();
            }
            ContentValues values = new ContentValues();
            values.put("storyId", storyId);
            values.put("snippet", snippet);
            values.put("offset", offset);
            // Seconds since the epoch, narrowed to int.
            values.put("creationTime", (int) (System.currentTimeMillis() / 1000));
            // insert gives -1 on failure; the throw sends that case to the catch so false is
            // returned.
            result = mDatabase.insert("Bookmark", null, values) != -1;
            if (!result) throw new Exception();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean deleteBookmark(int id) {
        boolean result = false;
        try {
            if (mDatabase == null) {
                open();
            }

            // Reports true even when no row had this id.
            mDatabase.delete("Bookmark", "id=" + id, null);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns bookmarks of one story, oldest first; an empty list means none were found, while
     * null means the query failed.
     */
    public ArrayList<Bookmark> selectBookmarks(String storyId) {
        assert storyId != null;

        ArrayList<Bookmark> bookmarks = null;
        Cursor c = null;

        try {
            if (mDatabase == null) {
                open();
            }

            c = mDatabase.query("Bookmark", new String[]{"id", "storyId", "snippet", "offset", "creationTime"},
                    "storyId = ?", new String[]{storyId}, null, null, "creationTime", null);

            if (c == null) {
                throw new Exception();
            }

            bookmarks = new ArrayList<Bookmark>();
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Bookmark bookmark = new Bookmark(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4));
                    bookmarks.add(bookmark);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return bookmarks;
    }

    public boolean addFavourite(String authorName, String name, String file) {
        boolean result = false;

        try {
            if (mDatabase == null) {
                open();
            }

            ContentValues values = new ContentValues();
            values.put("authorName", authorName);
            values.put("name", name);
            values.put("file", file);
            result = mDatabase.insert("Favourite", null, values) != -1;

            if (!result) {
                throw new Exception();
            }

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Ids start at 1, so any matching row makes this true; duplicates are not checked, and only
     * the first row is read.
     */
    public boolean containsFavourite(String authorName, String name, String file) {
        Cursor c = null;

        try {
            if (mDatabase == null) {
                open();
            }

            String selection =
                    "authorName = ? " +
                            "AND name = ? " +
                            "AND file = ?";

            c = mDatabase.query("Favourite", new String[]{"id"}, selection,
                    new String[]{
                            authorName,
                            name,
                            file
                    }, null, null, null, null);


            if (c == null) {
                throw new Exception();
            }

            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    return c.getInt(0) > 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return false;
    }

    public boolean deleteFavourite(int id) {
        boolean result = false;
        try {
            if (mDatabase == null) {
                open();
            }

            mDatabase.delete("Favourite", "id=" + id, null);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Rows come back in id order, which is the order they were added; null means the query failed.
     */
    public ArrayList<Favourite> selectFavourites() {
        ArrayList<Favourite> favourites = null;
        Cursor c = null;

        try {
            if (mDatabase == null) {
                open();
            }

            c = mDatabase.query("Favourite",
                    new String[]{
                            "id",
                            "authorName",
                            "name",
                            "file"
                    }, null, null, null, null, "id", null);

            if (c == null) {
                throw new Exception();
            }

            favourites = new ArrayList<Favourite>();

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Favourite f = new Favourite(
                            c.getInt(0),
                            c.getString(1),
                            c.getString(2),
                            c.getString(3));
                    favourites.add(f);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return favourites;
    }

    /**
     * Builds a new helper on each call and turns any failure into a plain Exception after printing
     * it.
     */
    void open() throws Exception {
        try {
            mHelper = new ReadingDatabaseHelper(mContext);
            mDatabase = mHelper.getWritableDatabase();
            if (mDatabase == null) throw new Exception();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception();
        }
    }

    /**
     * Clearing mDatabase makes the next public call reopen the database.
     */
    void close() {
        if (mHelper != null) {
            mHelper.close();
            mDatabase = null;
        }
    }
}
