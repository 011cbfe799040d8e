package com.talromex.mway.mobilepartner.interfaces;

/**
 * Callback fired when the user confirms an alert dialog. It takes no arguments.
 */
public interface OnAlertDialogOKListener {
    /**
     * when press ok button in AlertDialog.
     */
    public void onOK();
}
