/*
 * Static logging front end: each method builds a Log of the matching Type and flushes it at once,
 * so the Log takes its tag from the calling frame. e, w and i always emit, while d and v emit only
 * while DEBUG is true. The handleException overloads send a caught throwable either to
 * printStackTrace, guarded by D, or to an error log that names the sender.
 */
package com.melnevan.tianshui.utils;

public class L {
    /**
     * Gates every d and v overload; when false, those calls create no Log at all.
     */
    public static final boolean DEBUG = true;
    public static final boolean D = true;

    public static void e(String message) {
        Log l = new Log(Log.Type.Error, message);
        l.flush();
    }

    /**
     * Log appends the arguments object as "[message] value"; it is a single value, not a format
     * list.
     */
    public static void e(String message, Object arguments) {
        Log l = new Log(Log.Type.Error, message, arguments);
        l.flush();
    }

    public static void e(String message, Throwable e) {
        Log l = new Log(Log.Type.Error, message, e);
        l.flush();
    }

    public static void w(String message) {
        Log l = new Log(Log.Type.Warning, message);
        l.flush();
    }

    public static void w(String message, Object arguments) {
        Log l = new Log(Log.Type.Warning, message, arguments);
        l.flush();
    }

    public static void w(String message, Throwable e) {
        Log l = new Log(Log.Type.Warning, message, e);
        l.flush();
    }

    public static void i(String message) {
        Log l = new Log(Log.Type.Information, message);
        l.flush();
    }

    public static void i(String message, Object arguments) {
        Log l = new Log(Log.Type.Information, message, arguments);
        l.flush();
    }

    public static void i(String message, Throwable e) {
        Log l = new Log(Log.Type.Information, message, e);
        l.flush();
    }

    public static void d(String message) {
        if (DEBUG) {
            Log l = new Log(Log.Type.Debug, message);
            l.flush();
        }
    }

    public static void d(String message, Object arguments) {
        if (DEBUG) {
            Log l = new Log(Log.Type.Debug, message, arguments);
            l.flush();
        }
    }

    public static void d(String message, Throwable e) {
        if (DEBUG) {
            Log l = new Log(Log.Type.Debug, message, e);
            l.flush();
        }
    }

    public static void v(String message) {
        if (DEBUG) {
            Log l = new Log(Log.Type.Verbose, message);
            l.flush();
        }
    }

    public static void v(String message, Object arguments) {
        if (DEBUG) {
            Log l = new Log(Log.Type.Verbose, message, arguments);
            l.flush();
        }
    }

    public static void v(String message, Throwable e) {
        if (DEBUG) {
            Log l = new Log(Log.Type.Verbose, message, e);
            l.flush();
        }
    }

    /**
     * With D false, a caught throwable is dropped silently, since this method does nothing else.
     */
    public static void handleException(Throwable e) {
        //当被异常捕获却无法处理的时候
        if (D) {
            e.printStackTrace();
        }
    }

    public static void handleException(Object sender, Throwable e) {
        if (sender == null) {
            handleException(e);
        } else {
            // Goes through the error level, so the throwable and up to two causes are logged as
            // text after the sender's toString.
            e("exception for instance " + sender.toString(), e);
        }
    }


    /**
     * Shared sentinels read by Log: EMPTY for blank tags and messages, NULL as the text for a null
     * message or object. Neither is final, so assigning them elsewhere changes Log output.
     */
    public static String EMPTY = "";
    public static String NULL = "null";

}
