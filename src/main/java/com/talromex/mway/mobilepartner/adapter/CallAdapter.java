/*
 * Binds a list of CallData call records to rows of a ListView, with an optional trailing load-more
 * row when hasMore is set. For each record, getView resolves the number through PersonManager to a
 * contact name, a registration state and a photo. It formats the record's epoch-millisecond time
 * and its length in seconds, picks a direction icon from the type code, and looks up a
 * second-number label and a place text. Photos and places can arrive later through callbacks.
 * These post to the Handler created in the constructor and find their target row in listView by
 * the tag set during getView, so a row since rebound to other data is left alone.
 */
package com.talromex.mway.mobilepartner.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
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
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.model.CallData;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.utils.AsyncImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallAdapter extends BaseAdapter {

    private Context myContext;
    private LayoutInflater mInflater;
    private Handler handler;
    private ListView listView;
    /**
     * When true, the last position of callList is drawn as the load-more layout instead of a
     * record, so the list's final element only fills that slot.
     */
    private boolean hasMore;

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * The list is stored by reference, so later changes by the caller show up on the next getCount
     * or getView. new Handler() binds to the looper of the thread running this constructor, which
     * is the thread that later applies the photo and place callbacks.
     */
    public CallAdapter(Context context, ArrayList<CallData> array,
            ListView listview, boolean hasMore) {
        this.myContext = context;
        mInflater = (LayoutInflater) myContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callList = array;
        handler = new Handler();
        this.listView = listview;
        this.hasMore = hasMore;
    }

    @Override
    public int getCount() {
        return callList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return callList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The position doubles as the id, so ids are not stable when callList is reordered or
        // items are inserted.
        return arg0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The load-more row is inflated fresh and gets no ListHolder tag. The getTag() check below
        // therefore re-inflates such a view when it is recycled for a record row, instead of
        // casting a null tag.
        if (hasMore && position == getCount() - 1)
            return mInflater.inflate(R.layout.load_more_layout, null);
        ListHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.call_records_item, null);
            holder = new ListHolder();
            holder.name = (TextView) convertView
                    .findViewById(R.id.telephone_name);
            holder.secondType = (TextView) convertView
                    .findViewById(R.id.call_index);
            holder.time = (TextView) convertView
                    .findViewById(R.id.phone_detailed_time);
            holder.date = (TextView) convertView.findViewById(R.id.call_date);
            holder.place = (TextView) convertView.findViewById(R.id.phone_place);
            holder.type = (ImageView) convertView
                    .findViewById(R.id.phone_state);
            holder.photo = (ImageView) convertView
                    .findViewById(R.id.head_imageview);
            holder.regIcon = (ImageView) convertView
                    .findViewById(R.id.reg_imageview);
            convertView.setTag(holder);
        } else
            holder = (ListHolder) convertView.getTag();

        // The name starts as the number and is replaced only if PersonManager maps the number to a
        // contact.
        CallData data = callList.get(position);
        String name;
        String originNumber = data.getOriginNumber();
        String number = data.getNumber();
        name = number;
        Person person = PersonManager.getInstance().getContactByNumber(number);
        if (person != null)
            name = person.getName();
        // An unmatched number whose origin starts with "95096", is exactly 13 characters long and
        // has type 2 shows the raw origin number. Otherwise an origin starting with "-" shows the
        // anonymous-call string, and every other case shows the resolved name.
        if (name.equals(number) && originNumber.startsWith("95096")
                && originNumber.length() == 13 && data.getType() == 2) {
            holder.name.setText(originNumber);
        } else {
            if (originNumber.startsWith("-")) {
                holder.name.setText(myContext.getString(R.string.anonymous_call));
            }else{
                holder.name.setText(name);
            }
        }

        // The time string must hold epoch milliseconds; a non-numeric value makes Long.parseLong
        // throw NumberFormatException, and the row is not built.
        Date date = new Date(Long.parseLong(data.getTime()));
        // The pattern has no year and uses the default locale and time zone, so the same record
        // can read differently on another device setting.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
        String sendTimeStr = dateFormat.format(date);
        holder.date.setText(sendTimeStr);
        holder.time.setText(getCallLength(data.getLength()));

        boolean bFriend = false;
        // Clearing the photo tag means a late bitmap callback for a previous contact cannot find
        // this recycled row by its old id.
        if (person == null) {
            holder.regIcon.setVisibility(View.GONE);
            holder.photo.setImageResource(R.drawable.contact_default_photo);
            holder.photo.setTag(null);
        } else {
            // A non-null PersonState is what counts as registered here: it shows the reg icon and
            // sets bFriend, which is passed on to the photo lookup.
            PersonState state = PersonManager.getInstance().getPersonStateByNumber(number);
            String tag = person.getId();
            if (state != null) {
                bFriend = true;
                holder.regIcon.setVisibility(View.VISIBLE);
            } else {
                holder.regIcon.setVisibility(View.GONE);
            }
            // The photo view is tagged with the contact id so the async callback can locate it
            // with findViewWithTag(id).
            holder.photo.setTag(tag);
            Bitmap bitmap = null;
            // A non-null return is drawn at once; on null the default photo is set below and stays
            // until the callback delivers a bitmap.
            bitmap = PhotoManager.getInstance().getContactPhoto(number, tag,
                    new AsyncImageLoader.ImageCallback() {

                        @Override
                        public void imageLoaded(final Bitmap bitmap, final String id) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // A null bitmap is ignored, and findViewWithTag only searches
                                    // rows currently in listView, so a row scrolled away or
                                    // rebound to another id is not touched.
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

        // Type 1 and 2 get the grey name with the call_in and call_out icons, and type 3 gets the
        // red name with the no_call icon. Any other type keeps whatever colour and icon the
        // recycled view had.
        int type = data.getType();
        if (type == 1) {
            holder.name.setTextColor(0xff555555);
            holder.type.setImageResource(R.drawable.call_in);
        } else if (type == 2) {
            holder.name.setTextColor(0xff555555);
            holder.type.setImageResource(R.drawable.call_out);
        } else if (type == 3) {
            holder.name.setTextColor(0xffd42929);
            holder.type.setImageResource(R.drawable.no_call);
        }

        String index = "";
        // The 13-character "95096" origins that get their own display above are excluded here.
        // Other origins longer than 8 characters that start with "95096", or start with "9" on a
        // call whose type is not 2, are looked up for a second-number index.
        if (originNumber.startsWith("95096") && originNumber.length() == 13 ) {
            holder.secondType.setVisibility(View.GONE);
        } else if ((isInCallStartWith9(originNumber, type) || originNumber.startsWith("95096"))
                && originNumber.length() > 8) {

            // The index is looked up statically, but the title comes from the SecondNumberManager
            // instance. An empty index hides the label, and an empty title falls back to
            // R.string.fu.
            index = SecondNumberManager.getIndexByOriginNumber(originNumber);
            if (TextUtils.isEmpty(index)) {
                holder.secondType.setVisibility(View.GONE);
            } else {
                holder.secondType.setVisibility(View.VISIBLE);
                String title = SecondNumberManager.getInstance().getTitleByIndex(index);
                if (TextUtils.isEmpty(title)){
                    holder.secondType.setText(R.string.fu);
                }else {
                    holder.secondType.setText(title);
                }
            }
        } else {
            holder.secondType.setVisibility(View.GONE);
        }

        // Position, a colon, then number keeps the tag unique when one number appears in several
        // rows, e.g. "12345" at position 3 gives "3:12345".
        String placeTag = position + ":" + number;
        holder.place.setTag(placeTag);
        // The returned place is shown at once. If placeLoaded fires later, it overwrites the text
        // only on the TextView still tagged "position:number".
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
        TextView secondType;
        TextView time;
        TextView date;
        TextView place;
        ImageView type;
        ImageView photo;
        ImageView regIcon;
    }

    private ArrayList<CallData> callList;

    /**
     * For example, 3725 seconds gives hours 1, minute 2 (125 / 60) and second 5, which uses
     * call_length_1. 65 seconds uses call_length_2 with 1 and 5, and 0 seconds uses call_length_3
     * with 0.
     */
    private String getCallLength(int length) {
        int hours,minute,second;
        hours = length / 3600;
        minute = length % 3600 / 60;
        second = length % 60;
        if (hours > 0)
            return String.format(myContext.getString(
                    R.string.call_length_1), hours, minute, second);
        else if (minute > 0)
            return String.format(myContext.getString(
                    R.string.call_length_2), minute, second);
        else
            return String.format(myContext.getString(
                    R.string.call_length_3), second);
    }

    /**
     * True when the origin starts with "9" and the type is anything but 2, the code this adapter
     * draws with the call_out icon.
     */
    private boolean isInCallStartWith9(String originNumber, int type) {
        if (originNumber.startsWith("9") && 2 != type) {
            return true;
        } else {
            return false;
        }
    }
}
