/*
 * Android service that sends one error report each time it is started. It takes the "file_name"
 * extra from the start intent and hands it to a new ReportsSenderWorker on the ErrorReporter
 * singleton. The static instance field mirrors the service's lifecycle.
 */
package com.talromex.mway.mobilepartner.error;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SendErrorReportService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not alive.
     */
    private static SendErrorReportService instance = null;

    public SendErrorReportService() {
        super();
    }

    public static SendErrorReportService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        Log.d("", "SendErrorReportService.onCreate()");
        instance = this;

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("", "SendErrorReportService.onDestroy()");
        instance = null;

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("", "SendErrorReportService.onStart()");
        if (intent != null) {
            // Null if the extra is missing, and it is passed on unchanged.
            String reportFileName = intent.getStringExtra("file_name");

            try {
                ErrorReporter err = ErrorReporter.getInstance();
                // ReportsSenderWorker is an inner class, so it needs an ErrorReporter instance to
                // be created through err.new.
                ErrorReporter.ReportsSenderWorker worker = err.new ReportsSenderWorker();
                worker.setCommentReportFileName(reportFileName);
                worker.start();
            } catch (Exception ex) {
                // Failures are only logged, so the start request ends without sending anything.
                Loger.e("zyp", "", ex);
            }
            super.onStart(intent, startId);
        }

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

}
