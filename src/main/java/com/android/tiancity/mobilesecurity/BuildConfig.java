package com.android.tiancity.mobilesecurity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
