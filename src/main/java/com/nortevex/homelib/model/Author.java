/*
 * Holds an author's details, fixed in the constructor, plus a story list that starts null and is
 * filled one story at a time by addStory.
 */
package com.nortevex.homelib.model;

import java.util.ArrayList;

public class Author {

    private final int            mId;
    private final String         mName;
    private final String         shortName;
    private final String         mFile;
    private final String         mBorn;
    private final String         mDead;
    private final String         mWiki;
    private final boolean        mFeatured;
    /**
     * Package-visible and null until the first addStory call; the constructor adds no stories.
     */
    ArrayList<Story> mStories;

    /**
     * shortName is the last argument, after featured, not in field order, so take care when adding
     * parameters.
     */
    public Author(int id, String name, String file, String born, String dead, String wiki, boolean featured, String shortName) {
        mId = id;
        mName = name;
        mFile = file;
        mBorn = born;
        mDead = dead;
        mWiki = wiki;
        mFeatured = featured;
        this.shortName = shortName;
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

    public String getBorn() {
        return mBorn;
    }

    public String getDead() {
        return mDead;
    }

    public String getWiki() {
        return mWiki;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean getFeatured() {
        return mFeatured;
    }

    /**
     * Returns null, not an empty list, when no story was ever added, and hands out the live list
     * rather than a copy.
     */
    public ArrayList<Story> getStories() {
        return mStories;
    }

    public void addStory(Story story) {
        // Checked only when the runtime enables assertions.
        assert (story != null);
        if (mStories == null) {
            mStories = new ArrayList<Story>();
        }
        mStories.add(story);
    }

}
