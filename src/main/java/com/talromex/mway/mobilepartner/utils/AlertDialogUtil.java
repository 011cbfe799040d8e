/*
 * Each public method builds one AlertDialog and shows it right away, and nothing is stored between
 * calls. First isFinishing stops the call early, then the builder gets a title and either a
 * message or an adapter. Each button the caller did not switch off gets its text from label(). The
 * OK-style buttons get their callback from okListener() or an inline listener that checks for
 * null. Dismissal after any button or list row is left to AlertDialog itself.
 */
package com.talromex.mway.mobilepartner.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.adapter.SingleChoiceAdapter;
import com.talromex.mway.mobilepartner.interfaces.OnAlertDialogOKListener;
import com.talromex.mway.mobilepartner.interfaces.OnListDialogItemListener;

/**
 * Common dialogs. For every button text res id, 0 means the default label (R.string.ok for a
 * confirming button, R.string.cancel for a dismissing one) and -1 means no button. Listeners may
 * be null. Nothing is shown over an activity that is finishing.
 */
public class AlertDialogUtil {

    private static final int DEFAULT_TEXT = 0;
    /**
     * Each builder call for a button is skipped when its res id equals this, so the dialog has no
     * such button at all.
     */
    private static final int NO_BUTTON = -1;

    /**
     * One button; pressing it calls listener.onOK().
     */
    public static void showCancel(Context context, String title, String msg, int btnTextRes,
            final OnAlertDialogOKListener listener) {
        // This check stops the call only when context is an Activity; any other Context goes on to
        // build and show the dialog.
        if (isFinishing(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(msg);
        if (btnTextRes != NO_BUTTON) {
            // AlertDialog closes the dialog after this listener runs, so okListener does not
            // dismiss it.
            builder.setPositiveButton(label(btnTextRes, R.string.ok), okListener(listener));
        }
        builder.show();
    }

    /**
     * OK calls listener.onOK(); cancel only closes the dialog.
     */
    public static void showOKCancel(Context context, String title, String msg, int okTextRes,
            int cancelTextRes, final OnAlertDialogOKListener listener) {
        if (isFinishing(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(msg);
        if (okTextRes != NO_BUTTON) {
            builder.setPositiveButton(label(okTextRes, R.string.ok), okListener(listener));
        }
        if (cancelTextRes != NO_BUTTON) {
            // A null listener still gives a working button, because AlertDialog closes the dialog
            // on any button press.
            builder.setNegativeButton(label(cancelTextRes, R.string.cancel), null);
        }
        builder.show();
    }

    /**
     * Tapping a row closes the dialog and calls listener.onItemClick(position). The button only
     * closes the dialog.
     */
    public static void showListDialog(Context context, String title, int btnTextRes,
            ListAdapter adapter, final OnListDialogItemListener listener) {
        if (isFinishing(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onItemClick(which);
                        }
                    }
                });
        // With NO_BUTTON the list has no button, so it closes only by a row tap or by back.
        if (btnTextRes != NO_BUTTON) {
            builder.setNegativeButton(label(btnTextRes, R.string.cancel), null);
        }
        builder.show();
    }

    /**
     * Tapping a row checks it in the adapter (the adapter draws the mark); OK closes the dialog
     * and calls listener.onItemClick(adapter.getCheckItem()); cancel only closes it.
     */
    public static void showSingleChoiceListDialog(Context context, String title, int okTextRes,
            int cancelTextRes, final SingleChoiceAdapter adapter,
            final OnListDialogItemListener listener) {
        if (isFinishing(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
                .setSingleChoiceItems(adapter, adapter.getCheckItem(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel does not undo this, so the adapter keeps the last tapped
                                // row even when the dialog is dismissed.
                                adapter.setCheckItem(which);
                            }
                        });
        if (okTextRes != NO_BUTTON) {
            builder.setPositiveButton(label(okTextRes, R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                // The row is read when OK is pressed, so the listener gets the
                                // last row tapped, or the starting row if none was tapped.
                                listener.onItemClick(adapter.getCheckItem());
                            }
                        }
                    });
        }
        if (cancelTextRes != NO_BUTTON) {
            builder.setNegativeButton(label(cancelTextRes, R.string.cancel), null);
        }
        builder.show();
    }

    /**
     * For example, label(0, R.string.ok) gives R.string.ok, while label(R.string.cancel,
     * R.string.ok) gives R.string.cancel unchanged.
     */
    private static int label(int textRes, int defaultRes) {
        return textRes == DEFAULT_TEXT ? defaultRes : textRes;
    }

    private static DialogInterface.OnClickListener okListener(
            final OnAlertDialogOKListener listener) {
        // The null check sits inside the click handler, so a null listener gives a button that
        // only closes the dialog.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onOK();
                }
            }
        };
    }

    private static boolean isFinishing(Context context) {
        return context instanceof Activity && ((Activity) context).isFinishing();
    }
}
