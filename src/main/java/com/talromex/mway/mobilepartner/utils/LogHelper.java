/*
 * Writes caller-tagged debug traces to logcat and to a file, gated by a debug flag persisted in
 * app settings. init loads the flag, openDebug and closeDebug set and store it, and trace does
 * nothing while it is false.
 */
package com.talromex.mway.mobilepartner.utils;

import android.util.Log;

import com.talromex.mway.mobilepartner.MainApplication;

/**
 * Helper for log.
 */
public final class LogHelper {

  private static final String CLASS_METHOD_LINE_FORMAT = "%s.%s()_%d";

  /**
   * Starts false, so trace stays silent until init or openDebug runs.
   */
  private static boolean mIsDebugMode = false;
  private static String TAG = "MobilePartner";

  public static void trace(final String message) {
    if (mIsDebugMode) {
      // Stack index 3 is taken as the frame that called trace, producing text like
      // Foo.bar()_42->message.
      final StackTraceElement element = Thread.currentThread().getStackTrace()[3];
      String className = element.getClassName();
      className = className.substring(className.lastIndexOf(".") + 1);
      final String logText = String.format(CLASS_METHOD_LINE_FORMAT, className, element.getMethodName(), element.getLineNumber());
      Log.d(TAG, logText + "->" + message);

      // Each call writes the file on its own new thread, so the caller is not blocked, but writes
      // from separate calls may finish in any order.
      new Thread() {
        @Override
        public void run() {
          super.run();
          SaveUtils.saveCrashReportFile("log", logText + "->" + message);
        }
      }.start();
    }
  }

  public static void openDebug() {
    mIsDebugMode = true;
    SettingUtils.setSetting(MainApplication.getContext(), "open_debug", true);
  }

  public static void closeDebug() {
    mIsDebugMode = false;
    SettingUtils.setSetting(MainApplication.getContext(), "open_debug", false);
  }

  public static void init() {
    mIsDebugMode = SettingUtils.getSetting(MainApplication.getContext(), "open_debug", false);
  }
}
