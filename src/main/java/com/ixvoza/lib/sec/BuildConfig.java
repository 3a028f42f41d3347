package com.ixvoza.lib.sec;

public final class BuildConfig {
    /**
     * True for a debug build, false for a release build.
     */
    public static final boolean DEBUG = true;
}
