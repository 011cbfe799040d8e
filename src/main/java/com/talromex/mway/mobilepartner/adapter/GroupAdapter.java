/*
 * Adapts a list of ContactGroup objects to a list view, one row per group showing its name; rows
 * are recycled through the TextView kept in each row's tag.
 */
package com.talromex.mway.mobilepartner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.model.ContactGroup;

import java.util.List;

/**
 * One row per contact group, showing its name. Positions index the list it was built from.
 */
public class GroupAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied, so changes to the caller's list show after
     * notifyDataSetChanged.
     */
    private List<ContactGroup> list;

    public GroupAdapter(Context context, List<ContactGroup> list) {
        this.list = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows and the list.get calls
        // below are not reached.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a group's id changes when the list's order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView name;
        if (convertView != null && convertView.getTag() != null) {
            name = (TextView) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.group_list_item, null);
            name = (TextView) convertView.findViewById(R.id.groupItemName);
            convertView.setTag(name);
        }
        name.setText(list.get(position).getName());
        return convertView;
    }
}
