package com.nortevex.homelib2_free;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
