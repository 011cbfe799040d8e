/*
 * Supplies a fixed two-row list to a list view: each row is a string resource id from ITEMS, drawn
 * into an inflated dial_smart_item_add row whose text view is kept in the row's tag for reuse.
 */
package com.talromex.mway.mobilepartner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;

/**
 * The two rows DialPage shows when the typed number matches no contact: position 0 creates a new
 * contact with the number, position 1 adds it to an existing contact.
 */
public class AddContactAdapter extends BaseAdapter {
    /**
     * Reordering these entries changes which label the user sees at each position while the caller
     * still acts on the position.
     */
    private static final int[] ITEMS = {R.string.add_contact, R.string.append_contact};

    private LayoutInflater mInflater;

    public AddContactAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return ITEMS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resource id boxed as an Integer, not the text it stands for.
        return ITEMS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text;
        // A recycled row is reused only when it carries the cached TextView tag; otherwise a fresh
        // row is inflated and tagged.
        if (convertView != null && convertView.getTag() != null) {
            text = (TextView) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.dial_smart_item_add, null);
            text = (TextView) convertView.findViewById(R.id.textView1);
            convertView.setTag(text);
        }
        text.setText(ITEMS[position]);
        return convertView;
    }
}
