package com.adyen.ui;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
