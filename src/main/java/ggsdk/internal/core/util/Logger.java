/*
 * Wraps android.util.Log: log writes at debug level only while MiGlobalGameSdk.isDebug is true,
 * logError always writes at error level, and format uses a fixed locale.
 */
package ggsdk.internal.core.util;

import android.util.Log;

import com.xiaomi.ggsdk.MiGlobalGameSdk;

import java.util.Locale;

/**
 * The library's log: ordinary lines only in debug mode, errors always.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String msg) {
        if (MiGlobalGameSdk.isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static String format(String format, Object... args) {
        // Locale.US keeps output the same on every device; %.1f of 1.5 gives "1.5", never "1,5".
        return String.format(Locale.US, format, args);
    }
}
