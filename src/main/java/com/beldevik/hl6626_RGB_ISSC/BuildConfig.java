package com.beldevik.hl6626_RGB_ISSC;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
