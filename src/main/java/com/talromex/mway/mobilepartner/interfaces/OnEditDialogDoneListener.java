package com.talromex.mway.mobilepartner.interfaces;

/**
 * Single-method callback from the edit dialog. It receives the entered text as a String.
 */
public interface OnEditDialogDoneListener {
    /**
     * when press done button in EditDialog.
     *
     * @param editText
     *            the edit text content
     */
    public void onDone(String editText);
}
