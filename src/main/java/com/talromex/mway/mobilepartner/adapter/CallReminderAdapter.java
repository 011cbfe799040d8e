/*
 * Binds CallReminder entries to rows of a ListView using the call_reminder_item layout. For each
 * entry, getView shows the contact name (or the raw number when no contact matches), a time
 * reformatted from a compact digit string, the contact photo with a registration marker, and a
 * place text. Photo and place results that arrive later are posted through a Handler and applied
 * only to the row in listView that still holds the matching tag.
 */
package com.talromex.mway.mobilepartner.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.manager.PlaceManager;
import com.talromex.mway.mobilepartner.model.CallReminder;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.utils.AsyncImageLoader;

import java.util.ArrayList;

public class CallReminderAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<CallReminder> list;
    private Handler handler;
    private ListView listView;

    /**
     * The list is kept by reference. The Handler binds to the looper of the thread calling the
     * constructor, which is where the callbacks' UI updates run.
     */
    public CallReminderAdapter(Context context, ArrayList<CallReminder> array, ListView listview) {
        this.list = array;
        this.listView = listview;
        mInflater = LayoutInflater.from(context);
        handler = new Handler();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int arg0) {
        return list.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListHolder holder;
        // Every row uses one layout, so checking for a missing tag only guards against a view that
        // was never set up with a ListHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.call_reminder_item, null);
            holder = new ListHolder();
            holder.name = (TextView) convertView.findViewById(R.id.telephone_name);
            holder.date = (TextView) convertView.findViewById(R.id.call_date);
            holder.place = (TextView) convertView.findViewById(R.id.phone_place);
            holder.photo = (ImageView) convertView.findViewById(R.id.head_imageview);
            holder.regIcon = (ImageView) convertView.findViewById(R.id.reg_imageview);
            convertView.setTag(holder);
        } else
            holder = (ListHolder) convertView.getTag();

        CallReminder data = list.get(position);
        String name;
        String number = data.getNumber();
        name = number;
        Person person = PersonManager.getInstance().getContactByNumber(number);
        if (person != null)
            name = person.getName();
        holder.name.setText(name);
        // The reminder time must be a digit string of at least 10 characters; see getTime.
        holder.date.setText(getTime(data.getTime()));

        boolean bFriend = false;
        // Without a contact there is no id to tag, so the photo tag is cleared to keep late
        // callbacks for a previous contact from matching this row.
        if (person == null) {
            holder.regIcon.setVisibility(View.GONE);
            holder.photo.setImageResource(R.drawable.contact_default_photo);
            holder.photo.setTag(null);
        } else {
            PersonState state = PersonManager.getInstance().getPersonStateByNumber(number);
            String tag = person.getId();
            // A non-null PersonState marks the number as registered: the reg icon shows and
            // bFriend is passed to the photo lookup.
            if (state != null) {
                bFriend = true;
                holder.regIcon.setVisibility(View.VISIBLE);
            } else {
                holder.regIcon.setVisibility(View.GONE);
            }
            holder.photo.setTag(tag);
            // A bitmap returned here is drawn immediately; otherwise the default photo is set and
            // the callback may replace it later.
            Bitmap bitmap = PhotoManager.getInstance().getContactPhoto(
                    number, 
                    tag,
                    new AsyncImageLoader.ImageCallback() {

                        @Override
                        public void imageLoaded(final Bitmap bitmap, final String id) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The callback's bitmap goes only to the ImageView currently
                                    // tagged with the same contact id; a null bitmap or a row no
                                    // longer in the list is skipped.
                                    if (bitmap != null) {
                                        ImageView imageView = (ImageView) listView.findViewWithTag(id);
                                        if (imageView != null)
                                            imageView.setImageBitmap(bitmap);
                                    }

                                }
                            });
                        }
                    },
                    bFriend, 0);
            if (bitmap != null) {
                holder.photo.setImageBitmap(bitmap);
            } else {
                holder.photo.setImageResource(R.drawable.contact_default_photo);
            }
        }
        // Position, a colon, then number makes the tag unique per row even for repeated numbers.
        String placeTag = position + ":" + number;
        holder.place.setTag(placeTag);
        // The immediate result is shown now, and placeLoaded overwrites it later only on the
        // TextView still tagged with this position and number.
        String place = PlaceManager.getInstance().getPlace(number, placeTag,
                new PlaceManager.PlaceCallback() {
                    @Override
                    public void placeLoaded(final String tag, final String place) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView textView = (TextView) listView.findViewWithTag(tag);
                                if (textView != null)
                                    textView.setText(place);
                            }
                        });
                    }
                });
        holder.place.setText(place);
        return convertView;
    }

    private class ListHolder {
        TextView name;
        TextView date;
        TextView place;
        ImageView photo;
        ImageView regIcon;
    }

    /**
     * The string is read as two-digit year, month, day, hour and minute in positions 0 to 9, and
     * the year gets a "20" prefix. The output has two spaces between date and time. Input shorter
     * than 10 characters makes substring throw StringIndexOutOfBoundsException.
     */
    private String getTime(String string) {
        String time = "";
        String year = "20" + string.substring(0, 2);
        String month = string.substring(2, 4);
        String day = string.substring(4, 6);
        String hour = string.substring(6, 8);
        String min = string.substring(8, 10);
        time = year + "-" + month + "-" + day + "  " + hour + ":" + min;
        return time;
    }
}
