/*
 * Like Story, but also carries the author's name alongside id, name and file; every field is set
 * once in the constructor.
 */
package com.nortevex.homelib.model;

public class FullStory {
    int mId;
    String mAuthorName;
    String mName;
    String mFile;

    public FullStory(int id, String authorName, String name, String file) {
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
