package com.mellera.lifesizevideo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
