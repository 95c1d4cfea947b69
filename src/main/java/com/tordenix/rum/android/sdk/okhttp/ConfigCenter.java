package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.config.SdkConfig;

/**
 * Holds the SdkConfig that the app sets; null until then, which leaves calls untimed.
 */
public final class ConfigCenter {
    private static volatile SdkConfig sdkConfig;

    private ConfigCenter() {
    }

    public static SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public static void setSdkConfig(SdkConfig config) {
        sdkConfig = config;
    }
}
