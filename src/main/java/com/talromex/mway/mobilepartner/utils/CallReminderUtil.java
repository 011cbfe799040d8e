package com.talromex.mway.mobilepartner.utils;

import android.content.Context;
import android.text.TextUtils;

import com.talromex.mway.mobilepartner.R;

public class CallReminderUtil {

    public static final int SCOPE_TODAY = 0;
    public static final int SCOPE_THREE_DAY = 1;
    public static final int SCOPE_WEEK = 2;

    private static final String CHECK_SCOPE = "check_scope";

    // check the call reminder difference by number
    private final static String CALL_REMINDER_NUMBER = "call_reminder";

    private static boolean hasOrder = false;

    public static boolean isHasOrder() {
        return hasOrder;
    }

    public static void setHasOrder(boolean hasOrder) {
        CallReminderUtil.hasOrder = hasOrder;
    }

    /**
     * get call reminder time scope, default is SCOPE_TODAY
     * 
     * @param context
     * @return
     */
    public static int getScope(Context context) {
        return SettingUtils.getSetting(context, CHECK_SCOPE, SCOPE_TODAY);
    }

    /**
     * save scope setting
     * 
     * @param context
     * @param scope
     */
    public static void setScope(Context context, int scope) {
        SettingUtils.setSetting(context, CHECK_SCOPE, scope);
    }

    /**
     * if the number is call reminder number.
     * 
     * @param number
     * @return
     */
    public static boolean isCallReminderNumber(String number) {
        return number.contains(CALL_REMINDER_NUMBER);
    }

    /**
     * get call reminder number
     * 
     * @return
     */
    public static String getCallReminderNumber() {
        return CALL_REMINDER_NUMBER;
    }

    /**
     * generate call reminder message content
     * 
     * @param context
     * @param name
     * @param number
     * @param time
     * @return
     */
    public static String getMsgContent(Context context, String name, String number, String time) {
        String nameNumber;
        if (TextUtils.isEmpty(name)) {
            nameNumber = number;
        } else {
            nameNumber = name + "-" + number;
        }
        return String.format(context.getString(R.string.call_reminder_message), nameNumber, time);
    }

    /**
     * get number in call reminder message.
     * 
     * @param msg
     * @return
     */
    public static String getNumberFromMsg(String msg) {
        int start = msg.indexOf("-");
        start = start >= 0 ? (start + 1) : 0;
        int end = msg.indexOf("，");
        return end >= 0 ? msg.substring(start, end) : msg;
    }
}
