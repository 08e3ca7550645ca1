package com.lorvino.templetreasure;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
