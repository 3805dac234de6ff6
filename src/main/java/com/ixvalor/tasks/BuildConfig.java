package com.ixvalor.tasks;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
