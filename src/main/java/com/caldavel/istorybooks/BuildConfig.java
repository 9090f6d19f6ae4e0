package com.caldavel.istorybooks;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
