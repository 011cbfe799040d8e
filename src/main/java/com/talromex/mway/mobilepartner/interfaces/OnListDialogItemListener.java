package com.talromex.mway.mobilepartner.interfaces;

/**
 * Callback from a list dialog. The position indexes the list the dialog was built from.
 */
public interface OnListDialogItemListener {
    /**
     * When choose the item of list dialog.
     * 
     * @param pos
     *            the choose item's position.
     */
    public void onItemClick(int pos);
}
