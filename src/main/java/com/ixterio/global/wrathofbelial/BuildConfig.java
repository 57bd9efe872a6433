package com.ixterio.global.wrathofbelial;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
