package com.mibebex.main;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
