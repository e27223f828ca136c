/*
 * Wraps a single chapter name, set once and read through getName.
 */
package com.nortevex.homelib.model;

public class Chapter {
    String mName;

    public Chapter(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
