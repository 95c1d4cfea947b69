package com.tordenix.rum.android.sdk.config;

/**
 * SDK settings that an app hands to ConfigCenter; monitoring runs only when enabled.
 */
public class SdkConfig {
    private final boolean enabled;

    public SdkConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
