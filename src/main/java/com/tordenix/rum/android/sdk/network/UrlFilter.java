package com.tordenix.rum.android.sdk.network;

/**
 * Given by the app: a url that matches is not timed.
 */
public interface UrlFilter {
    boolean matches(String url);
}
