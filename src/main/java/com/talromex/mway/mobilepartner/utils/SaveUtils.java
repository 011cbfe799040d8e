/*
 * Writes timestamped debug text to files under the "dev" folder of the content share directory,
 * only while a flag is on. The flag is stored through SettingUtils; initFile reloads it and
 * empties the folder, so until initFile or setSaveOn runs, saveOn stays false and
 * saveCrashReportFile writes nothing.
 */
package com.talromex.mway.mobilepartner.utils;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.services.ServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveUtils {

    /**
     * In-memory copy of the stored flag, checked by saveCrashReportFile on each call.
     */
    private static boolean saveOn = false;
    private static final String SAVE_ON = "save_on";

    /**
     * Updates the in-memory flag and the stored setting together, so the choice also holds after
     * the next initFile.
     */
    public static void setSaveOn(boolean isSaveOn) {
        saveOn = isSaveOn;
        SettingUtils.setSetting(MainApplication.getContext(), SAVE_ON, saveOn);
    }

    /**
     * Appends to "<fileName>.txt" with no line separator, so successive entries run together on
     * one line; any exception is printed and dropped.
     */
    public static void saveCrashReportFile(String fileName, String strMsg) {
        if (!saveOn) {
            return;
        }
        try {
            String str = ServiceManager.getStorageService().getContentShareDir() + "/dev/"
                    + fileName + ".txt";
            File file = new File(str);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opens in append mode, keeping earlier entries in the file.
            FileOutputStream trace = new FileOutputStream(file, true);
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String signTime = dateFormat.format(date);
            String messageStr = "time:" + signTime + ",content:" + strMsg;

            try {
                trace.write((messageStr).getBytes());
                trace.flush();
            } finally {
                trace.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Run at start-up: it restores the flag, then creates the dev folder or deletes every entry in
     * it, so reports survive only until the next call.
     */
    public static void initFile() {
        saveOn = SettingUtils.getSetting(MainApplication.getContext(), SAVE_ON, false);
        try {
            String path = ServiceManager.getStorageService().getContentShareDir() + "/dev/";
            File rootFile = new File(path);
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            } else {
                File[] file = new File(path).listFiles();

                if (file != null && file.length > 0) {
                    for (File item : file) {
                        File delFile = new File(item.getAbsolutePath());
                        if (delFile.exists()) {
                            // Deletes each entry without recursing, so a non-empty subfolder is
                            // left in place.
                            delFile.delete();
                        }
                    }
                } else {
                    LogHelper.trace("file no found");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
