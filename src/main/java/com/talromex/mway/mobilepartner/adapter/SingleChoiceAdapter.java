/*
 * Base list adapter that remembers one checked position, starting at 0, and refreshes its views
 * whenever that position is set.
 */
package com.talromex.mway.mobilepartner.adapter;

import android.widget.BaseAdapter;

public abstract class SingleChoiceAdapter extends BaseAdapter {

    private int checkItem = 0;

    public int getCheckItem() {
        return checkItem;
    }

    public void setCheckItem(int checkItem) {
        this.checkItem = checkItem;
        this.notifyDataSetChanged();
    }

}
