package org.welrivel.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Log wrapper of the SDK: debug lines are written only by debuggable builds, and a null message
 * (e.g. a null exception message) is logged as "null" instead of failing.
 */
public final class Log {
    private static boolean debug = true;

    private Log() {
    }

    public static void init(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
