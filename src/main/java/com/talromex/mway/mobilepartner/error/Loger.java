/*
 * Wraps android.util.Log so that each write first asks the shared static LogConfig, via isWrite
 * with the message priority, whether to log at all. The priority constants use the same numbers as
 * android.util.Log, and calls return silently when suppressed. Every tag is rebuilt by createTag,
 * and the classRef overloads also add the caller's class and method name.
 */
package com.talromex.mway.mobilepartner.error;

import android.util.Log;

public final class Loger {

    public final static int VERBOSE = 2;

    public final static int DEBUG = 3;

    public final static int INFO = 4;

    public final static int WARN = 5;

    public final static int ERROR = 6;

    public final static int ASSERT = 7;

    public final static String T_TAG = "TT";

    /**
     * Created when the class loads and shared by every method, so all callers get the same
     * isWrite, isD and isT answers.
     */
    private static LogConfig mLogConfig = new LogConfig();

    public final static boolean isLoggable(String tag, int level) {
        // Goes straight to the platform check and does not consult mLogConfig.
        return android.util.Log.isLoggable(tag, level);
    }

    public final static boolean isD() {
        return mLogConfig.isD();
    }

    public final static boolean isT() {
        return mLogConfig.isT();
    }

    // Util method
    public static final int println(int priority, String tag, String msg) {
        // When suppressed, returns -1 rather than the byte count that Log.println reports.
        if (mLogConfig.isWrite(priority)) {
            return Log.println(priority, createTag(tag, null), msg);
        }
        return -1;
    }

    public static final String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /*
     * V / D
     */

    // v
    public final static void v(String tag, String msg) {
        if (mLogConfig.isWrite(VERBOSE)) {
            android.util.Log.v(createTag(tag, null), msg);
        }
    }

    // v
    public final static void v(String tag, String msg, Object classRef) {
        if (mLogConfig.isWrite(VERBOSE)) {
            android.util.Log.v(createTag(tag, classRef), msg);
        }
    }

    // v
    public final static void v(String tag, String msg, Throwable tr) {
        // A Throwable third argument picks this overload over the Object one because it is more
        // specific, so no class or method name is added to the tag.
        if (mLogConfig.isWrite(VERBOSE)) {
            android.util.Log.v(createTag(tag, null), msg, tr);
        }
    }

    // d
    public final static void d(String tag, String msg) {
        if (mLogConfig.isWrite(DEBUG)) {
            android.util.Log.d(createTag(tag, null), msg);
        }
    }

    // d
    public final static void d(String tag, String msg, Throwable tr) {
        if (mLogConfig.isWrite(DEBUG)) {
            android.util.Log.d(createTag(tag, null), msg, tr);
        }
    }

    // d
    public final static void d(String tag, String msg, Object classRef) {
        if (mLogConfig.isWrite(DEBUG)) {
            android.util.Log.d(createTag(tag, classRef), msg);
        }
    }

    /*
     * I
     */

    public final static void i(String tag, String msg) {
        if (mLogConfig.isWrite(INFO)) {
            android.util.Log.i(createTag(tag, null), msg);
        }
    }

    // i
    public final static void i(String tag, String msg, Object classRef) {
        if (mLogConfig.isWrite(INFO)) {
            android.util.Log.i(createTag(tag, classRef), msg);
        }
    }

    public final static void i(String tag, String msg, Throwable tr) {
        if (mLogConfig.isWrite(INFO)) {
            android.util.Log.i(createTag(tag, null), msg, tr);
        }
    }

    /*
     * W
     */

    public final static void w(String tag, String msg) {
        if (mLogConfig.isWrite(WARN)) {
            android.util.Log.w(createTag(tag, null), msg);
        }
    }

    // w
    public final static void w(String tag, String msg, Object classRef) {
        if (mLogConfig.isWrite(WARN)) {
            android.util.Log.w(createTag(tag, classRef), msg);
        }
    }

    public final static void w(String tag, String msg, Throwable tr) {
        if (mLogConfig.isWrite(WARN)) {
            android.util.Log.w(createTag(tag, null), msg, tr);
        }
    }

    /*
     * E
     */

    public final static void e(String tag, String msg) {
        if (mLogConfig.isWrite(ERROR)) {
            android.util.Log.e(createTag(tag, null), msg);
        }
    }

    // e
    public final static void e(String tag, String msg, Object classRef) {
        if (mLogConfig.isWrite(ERROR)) {
            android.util.Log.e(createTag(tag, classRef), msg);
        }
    }

    public final static void e(String tag, String msg, Throwable tr) {
        if (mLogConfig.isWrite(ERROR)) {
            android.util.Log.e(createTag(tag, null), msg, tr);
        }
    }

    /**
     * add class name and method name
     */
    private final static String createTag(String tag, Object classRef) {
        String tagRet = "mobilepartner@";

        // Any failure is swallowed, and the tag built so far is returned; if reading frame 2
        // fails, the result ends at "::" and tag is never appended.
        try {
            if (null != classRef) {
                tagRet = tagRet + classRef.getClass().getName();
                tagRet = tagRet + "::";
                // Frame 0 is this method and frame 1 is the Loger method that called it, so frame
                // 2 is the code that called Loger.
                tagRet = tagRet + new Exception().getStackTrace()[2].getMethodName();
                tagRet = tagRet + "@";
            }

            // A null tag is appended as the text "null".
            tagRet = tagRet + tag;
        } catch (Exception ex) {

        }

        return tagRet;
    }
}
