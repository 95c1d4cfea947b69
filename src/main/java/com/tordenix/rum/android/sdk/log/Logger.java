package com.tordenix.rum.android.sdk.log;

/**
 * SDK log: one line per message on standard output, marked with its level and tag.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        log("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        log("I", tag, msg);
    }

    public static void warn(String tag, String format, Object... args) {
        log("W", tag, String.format(format, args));
    }

    private static void log(String level, String tag, String msg) {
        System.out.println(level + "/" + tag + ": " + msg);
    }
}
