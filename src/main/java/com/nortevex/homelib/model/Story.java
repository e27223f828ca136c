/*
 * Holds a story's id, name and file, set once; Author gathers these through addStory.
 */
package com.nortevex.homelib.model;

public class Story {
    int mId;
    String mName;
    String mFile;

    public Story(int id, String name, String file) {
        mId = id;
        mName = name;
        mFile = file;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getFile() {
        return mFile;
    }
}
