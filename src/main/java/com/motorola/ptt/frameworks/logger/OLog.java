/*
 * Wraps android.util.Log behind one static, process-wide level and a switch for KPI lines. Each
 * level method compares its own constant with sLogLevel before forwarding the tag, message and
 * optional throwable to the matching Log call.
 */
package com.motorola.ptt.frameworks.logger;

import android.content.Context;
import android.util.Log;

/**
 * The app's logger. Levels follow the order of the olog_level array: 0 verbose, 1 debug, 2 info,
 * 3 warn, 4 error; a message is written when its level is at least the current one. Customer KPI
 * lines are written only once customer logging is enabled.
 */
public class OLog {
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    private static final String KPI_TAG = "PTT_KPI";

    /**
     * At the starting INFO (2), d tests 2 <= 1, which fails, so debug lines are dropped, while w
     * tests 2 <= 3 and writes.
     */
    private static int sLogLevel = INFO;
    private static boolean sCustomerLogging = false;

    /**
     * Ignores the context and always returns INFO, the same level sLogLevel starts at.
     */
    public static int getDefaultLogLevel(Context context) {
        return INFO;
    }

    public static int getLogLevel() {
        return sLogLevel;
    }

    /**
     * Not range-checked: a level of 5 or more makes even e write nothing, and a negative level
     * writes everything.
     */
    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    /**
     * One-way, since no method here turns customer logging off again.
     */
    public static void enableCustomerLogging() {
        sCustomerLogging = true;
    }

    /**
     * Written at Android info priority under PTT_KPI whatever sLogLevel is.
     */
    public static void customerKpi(String msg) {
        if (sCustomerLogging) {
            Log.i(KPI_TAG, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (sLogLevel <= VERBOSE) Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (sLogLevel <= VERBOSE) Log.v(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (sLogLevel <= DEBUG) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sLogLevel <= DEBUG) Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (sLogLevel <= INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sLogLevel <= WARN) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sLogLevel <= WARN) Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (sLogLevel <= ERROR) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sLogLevel <= ERROR) Log.e(tag, msg, tr);
    }
}
