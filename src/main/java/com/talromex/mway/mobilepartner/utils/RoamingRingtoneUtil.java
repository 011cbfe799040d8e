/*
 * Supports the roaming ringtone feature: a process-wide order flag, checks for two server result
 * codes, mapping of failure codes to localized dialog text, and local file paths built from the
 * content share directory and the IMS user name. The path getters read the settings singleton and
 * the storage service each call, so both must be available before they are used.
 */
package com.talromex.mway.mobilepartner.utils;

import android.content.Context;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;

public class RoamingRingtoneUtil {

    /**
     * Held only in memory, so it reverts to false when the process restarts until setHasOrder is
     * called again.
     */
    private static boolean hasOrder = false;
    private static final String ROAMINGTONE_FILE_NAME = "my_ringtone.wav";
    private static final String ROAMINGTONE_TMP_FILE_NAME = "my_ringtone_tmp.wav";

    private static final String ROAMINGTONE_FOLDER = "/ringtone/";
    private static final String ROAMINGTONE_URL = "ring_url";

    /**
     * Server result codes, compared only by isCodeHasOrder and isCodeHaveNoRingtone.
     */
    private static int CODE_HAD_ORDER = 3023;
    private static int CODE_HAVE_NO_RINGTONE = 6160;

    public static boolean isHasOrder() {
        return hasOrder;
    }

    public static void setHasOrder(boolean hasOrder) {
        RoamingRingtoneUtil.hasOrder = hasOrder;
    }

    public static boolean isCodeHasOrder(int code) {
        return code == CODE_HAD_ORDER;
    }

    public static boolean isCodeHaveNoRingtone(int code) {
        return code == CODE_HAVE_NO_RINGTONE;
    }

    public static void showFailDlg(Context context, String title, int code) {
        String content = getFailMessage(context, code);
        AlertDialogUtil.showCancel(context, title, content, R.string.ok, null);
    }

    /**
     * Codes 3 and 5 share one message; any code without its own case, such as 2 or 7, is formatted
     * into the ring_default text.
     */
    private static String getFailMessage(Context context, int code) {
        String result;
        switch (code) {
            case 3:
            case 5:
                result = context.getString(R.string.ring_code_3_5);
                break;
            case 1:
                result = context.getString(R.string.ring_code_1);
                break;
            case 4:
                result = context.getString(R.string.ring_code_4);
                break;
            case 6:
                result = context.getString(R.string.ring_code_6);
                break;
            default:
                result = String.format(context.getString(R.string.ring_default), code);
        }
        return result;
    }

    /**
     * Relative folder "/<user>/ringtone/" without the content share directory, unlike
     * getLocalRingUrl, which includes it.
     */
    public static String getLocalRingFolder() {
        return "/" + RcsSettings.getInstance().getUserProfileImsUserName() + ROAMINGTONE_FOLDER;
    }

    /**
     * The final and temporary files live in the same folder and differ only in file name.
     */
    public static String getLocalRingUrl() {
        return ServiceManager.getStorageService().getContentShareDir() + "/"
                + RcsSettings.getInstance().getUserProfileImsUserName() + ROAMINGTONE_FOLDER
                + ROAMINGTONE_FILE_NAME;
    }

    public static String getLocalRingFileName() {
        return ROAMINGTONE_FILE_NAME;
    }

    public static String getRoamingToneKey() {
        return ROAMINGTONE_URL;
    }

    public static String getLocalRingTempFileName() {
        return ROAMINGTONE_TMP_FILE_NAME;
    }

    public static String getLocalTempRingUrl() {
        return ServiceManager.getStorageService().getContentShareDir() + "/"
                + RcsSettings.getInstance().getUserProfileImsUserName() + ROAMINGTONE_FOLDER
                + ROAMINGTONE_TMP_FILE_NAME;
    }
}
