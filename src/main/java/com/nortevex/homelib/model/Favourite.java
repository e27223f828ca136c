/*
 * Records a favourite by id together with its author name, name and file; all four are set in the
 * constructor and only read afterwards.
 */
package com.nortevex.homelib.model;

public class Favourite {
    int mId;
    String mAuthorName;
    String mName;
    String mFile;

    public Favourite(int id, String authorName, String name, String file) {
        mId = id;
        mAuthorName = authorName;
        mName = name;
        mFile = file;
    }

    public int getId() {
        return mId;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public String getName() {
        return mName;
    }

    public String getFile() {
        return mFile;
    }

}
