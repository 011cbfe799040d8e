/*
 * Supplies two fixed directory paths: the app's private data directory, built from the application
 * package name, and an IGT folder under external storage. Both are computed once when the object
 * is created; start and stop do no work and always report success.
 */
package com.talromex.mway.mobilepartner.services;

import android.os.Environment;

import com.talromex.mway.mobilepartner.MainApplication;

public class StorageService extends Service implements IStorageService {
    private final String currentDir = String.format("/data/data/%s",
            MainApplication.getContext().getPackageName());
    private final String contentShareDir = Environment.getExternalStorageDirectory()
            + "/IGT";

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {

        return true;
    }

    @Override
    public String getCurrentDir() {
        return currentDir;
    }

    @Override
    public String getContentShareDir() {
        return contentShareDir;
    }

}
