/*
 * Creates the writable Reading database with one table for bookmarks and one for favourites. On
 * any version change both tables are dropped and created again, so saved bookmarks and favourites
 * are lost.
 */
package com.nortevex.homelib.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReadingDatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "Reading";
    /**
     * Raising this number runs onUpgrade on existing installs and erases all stored rows.
     */
    static final int DATABASE_VERSION = 8;

    /**
     * creationTime holds seconds, as written by ReadingManager.
     */
    static final String BOOKMARK_TABLE_CREATE =
            "CREATE TABLE Bookmark(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "storyId TEXT NOT NULL," +
                    "snippet TEXT NOT NULL," +
                    "offset INTEGER NOT NULL," +
                    "creationTime INTEGER NOT NULL" +
                    ");";

    static final String BOOKMARK_TABLE_DROP =
            "DROP TABLE IF EXISTS Bookmark;";

    static final String FAVOURITE_DATABASE_CREATE =
            "CREATE TABLE Favourite(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "authorName TEXT," +
                    "name TEXT," +
                    "file TEXT" +
                    ");";

    static final String FAVOURITE_TABLE_DROP =
            "DROP TABLE IF EXISTS Favourite;";

    public ReadingDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BOOKMARK_TABLE_CREATE);
        db.execSQL(FAVOURITE_DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drops happen before onCreate; IF EXISTS keeps this from failing when a table is absent.
        sqLiteDatabase.execSQL(BOOKMARK_TABLE_DROP);
        sqLiteDatabase.execSQL(FAVOURITE_TABLE_DROP);
        onCreate(sqLiteDatabase);
    }
}
