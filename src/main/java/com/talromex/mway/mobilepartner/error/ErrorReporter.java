/*
 * Turns uncaught exceptions into report files and later mails them. getInstance must run after
 * MainApplication has set its context; the constructor then installs the reporter while keeping
 * the previous handler. On a crash, saveReport writes a stack-<millis>.stacktrace file, its name
 * goes to SendErrorReportService in the file_name extra, and the crash moves on to the previous
 * handler. ReportsSenderWorker later runs sendReports on its own thread, which gathers one named
 * report or all pending ones, opens a mail chooser with their text and deletes them.
 */
package com.talromex.mway.mobilepartner.error;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.manager.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Crash reporter. Once created (MainApplication) it is the default uncaught-exception handler: a
 * crash is written to a report file in the app's files folder, SendErrorReportService is started
 * to send it, then the crash is handed on to the previous handler. ReportsSenderWorker sends
 * pending reports by e-mail through the user's mail app.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ErrorReporter";
    private static final String REPORT_PREFIX = "stack-";
    private static final String REPORT_EXTENSION = ".stacktrace";
    private static final String SUBJECT = "i沟通 error report";

    private static ErrorReporter instance = null;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private ErrorReporter(Context context) {
        this.context = context;
        // The previous handler is saved before this one replaces it, so uncaughtException can
        // still pass the crash on to the system's usual handling.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Throws IllegalStateException before MainApplication has a context.
     */
    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            Context context = MainApplication.getContext();
            // Throwing leaves instance null, so a later call made once the context exists can
            // still create it.
            if (context == null) {
                throw new IllegalStateException("no application context");
            }
            instance = new ErrorReporter(context);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure while saving or starting the service is only logged, so the crash still
        // reaches the previous handler below.
        try {
            String fileName = saveReport(thread, ex);
            context.startService(new Intent(context, SendErrorReportService.class)
                    .putExtra("file_name", fileName));
        } catch (Exception e) {
            Loger.e(TAG, "cannot save the report", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Writes one report file and returns its name.
     */
    private String saveReport(Thread thread, Throwable ex) throws Exception {
        StringWriter stack = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stack);
        ex.printStackTrace(printWriter);
        printWriter.close();

        StringBuilder report = new StringBuilder();
        report.append("time: ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .append('\n');
        report.append("version: ").append(UpdateManager.getNowVersionName()).append('\n');
        report.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", android ").append(Build.VERSION.RELEASE).append('\n');
        report.append("thread: ").append(thread == null ? "" : thread.getName()).append('\n');
        report.append(stack.toString());

        // A millisecond timestamp gives each crash its own name, e.g. stack-1234.stacktrace,
        // matching the prefix and extension getReports filters on.
        String fileName = REPORT_PREFIX + System.currentTimeMillis() + REPORT_EXTENSION;
        // MODE_PRIVATE writes into getFilesDir, the folder getReports lists, replacing any file of
        // the same name.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(report.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return fileName;
    }

    /**
     * The named report if it exists, otherwise every pending one.
     */
    private File[] getReports(String fileName) {
        File dir = context.getFilesDir();
        if (fileName != null) {
            // Only the last path part of the given name is kept, so the lookup is made in the
            // files folder itself.
            File file = new File(dir, new File(fileName).getName());
            if (file.isFile()) {
                return new File[] {file};
            }
        }
        // When the named file is missing or no name is given, every file with the report prefix
        // and extension is taken.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.startsWith(REPORT_PREFIX) && name.endsWith(REPORT_EXTENSION);
            }
        });
        // listFiles gives null when the folder cannot be listed; an empty array lets callers
        // simply check the length.
        return files == null ? new File[0] : files;
    }

    private static String readFile(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file length; the loop stops when it is full or at end
            // of stream, and only the off bytes read are decoded.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int len;
            while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
                off += len;
            }
            return new String(data, 0, off, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Puts the reports into one e-mail, opens the mail app with it and deletes the reports.
     */
    private void sendReports(String commentReportFileName) {
        File[] reports = getReports(commentReportFileName);
        if (reports.length == 0) {
            Loger.i(TAG, "no report to send");
            return;
        }
        StringBuilder body = new StringBuilder();
        for (File report : reports) {
            try {
                // An unreadable report is left out of the body but is still deleted below.
                body.append(readFile(report)).append("\n\n");
            } catch (Exception e) {
                Loger.e(TAG, "cannot read " + report.getName(), e);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        Intent chooser = Intent.createChooser(intent, SUBJECT);
        // NEW_TASK is needed because context is the application context, not an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
        // Reports are deleted as soon as the chooser is started, whether or not the user goes on
        // to send the mail.
        for (File report : reports) {
            report.delete();
        }
    }

    /**
     * Sends the pending reports off the caller's thread.
     */
    public class ReportsSenderWorker extends Thread {
        /**
         * The report the user was asked about; null sends all pending reports.
         */
        private String commentReportFileName = null;

        public void setCommentReportFileName(String fileName) {
            this.commentReportFileName = fileName;
        }

        @Override
        public void run() {
            try {
                // Errors from sendReports are logged, so a failure ends only this worker thread.
                sendReports(commentReportFileName);
            } catch (Exception e) {
                Loger.e(TAG, "cannot send the reports", e);
            }
        }
    }
}
