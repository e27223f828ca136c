/*
 * Holds one saved reading position: the story it belongs to by string id, a text snippet, an int
 * offset and an int creation time, all set once in the constructor.
 */
package com.nortevex.homelib.model;

public class Bookmark {
    int mId;
    String mStoryId;
    String mSnippet;
    int mOffset;
    int mCreationTime;

    public Bookmark(int id, String storyId, String snippet, int offset, int creationTime) {
        mId = id;
        mStoryId = storyId;
        mSnippet = snippet;
        mOffset = offset;
        mCreationTime = creationTime;
    }

    public int getId() {
        return mId;
    }

    public String getStoryId() {
        return mStoryId;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getCreationTime() {
        return mCreationTime;
    }

}
