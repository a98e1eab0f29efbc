package com.blogspot.lorraria.pissoniphone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
