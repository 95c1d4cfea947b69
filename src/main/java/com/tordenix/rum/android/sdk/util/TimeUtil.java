package com.tordenix.rum.android.sdk.util;

public final class TimeUtil {

    private TimeUtil() {
    }

    /** The current time in milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }
}
