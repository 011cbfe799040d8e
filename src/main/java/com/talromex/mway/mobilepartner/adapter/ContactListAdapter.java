/*
 * Binds Person contacts to rows of a ListView with a section header, name, number or status text,
 * photo, and an optional selection checkbox. For each contact, getView asks PersonManager for its
 * normal phone number and a PersonState. A non-null state marks the contact as registered, which
 * switches the number line to the state's content and drives the status icon and label. Photos are
 * fetched only once ContactListActivity.bLoadContactSucceed is true. Late bitmaps are posted
 * through the Handler to the row whose photo tag still equals the contact id.
 */
package com.talromex.mway.mobilepartner.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.activity.ContactListActivity;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.utils.AsyncImageLoader;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter {

    private Drawable defaultPhoto = null;

    Context context;
    LayoutInflater mInflater;
    ArrayList<Person> contactList;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * adapter.
     */
    Handler handler = new Handler();
    ListView listView;
    /**
     * In select mode every row shows a checkbox, checked when the contact's number is in
     * selectedList.
     */
    boolean selectMode;
    /**
     * Holds phone numbers, not contact ids, since it is matched against the number from
     * getNormalPhoneByContactId.
     */
    ArrayList<String> selectedList;
    boolean showRegiste = false;

    public ContactListAdapter(Context context, ArrayList<Person> array,
            ListView listView, boolean selectMode, ArrayList<String> selectedList,
            boolean showRegiste) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contactList = array;
        this.listView = listView;
        this.selectMode = selectMode;
        this.selectedList = selectedList;
        this.showRegiste = showRegiste;
        this.showRegiste = false;

        if (defaultPhoto == null) {
            defaultPhoto = context.getResources().getDrawable(R.drawable.contact_default_photo);
        }
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return contactList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListHolder holder;
        // Views here are recycled on a null check alone because this adapter inflates only
        // contact_list_item, so a recycled view always carries a ListHolder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_list_item, null);

            holder = new ListHolder();
            holder.alpha = (TextView) convertView.findViewById(R.id.alphaView);
            holder.name = (TextView) convertView.findViewById(R.id.userName);
            holder.state = (TextView) convertView.findViewById(R.id.userStateText);
            holder.number = (TextView) convertView.findViewById(R.id.number);
            holder.photo = (ImageView) convertView.findViewById(R.id.userPhoto);
            holder.regIcon = (ImageView) convertView.findViewById(R.id.userRegIcon);
            holder.stateIcon = (ImageView) convertView.findViewById(R.id.userStateIcon);
            holder.invite = (Button) convertView.findViewById(R.id.userInvite);
            holder.check = (CheckBox) convertView.findViewById(R.id.userCheck);
            convertView.setTag(holder);
        } else {
            holder = (ListHolder) convertView.getTag();
        }

        Person person = contactList.get(position);
        String nameContactId;
        String number;

        String name = person.getName();
        // A null or empty name is replaced by a fixed placeholder so the row never shows a blank
        // name.
        if (name == null || name.equals("")) {
            name = "(未命名)";
        }
        holder.name.setText(name);

        // The number comes from the contact id rather than from Person, and the same number is
        // used for the state lookup, the selection check and the photo request.
        number = PersonManager.getInstance().getNormalPhoneByContactId(person.getId());
        PersonState state = PersonManager.getInstance().getPersonStateByNumber(number);

        boolean bFriend = false;
        // Registered contacts show the state's content in place of the number, while unregistered
        // ones show the number itself. Both branches hide the status icon and status text at this
        // point.
        if (state != null) {
            bFriend = true;
            holder.number.setText(state.getContent());
            holder.regIcon.setVisibility(View.VISIBLE);
            holder.stateIcon.setVisibility(View.GONE);
            holder.state.setVisibility(View.GONE);
        } else {
            holder.number.setText(number);
            holder.regIcon.setVisibility(View.GONE);
            holder.stateIcon.setVisibility(View.GONE);
            holder.state.setVisibility(View.GONE);
        }

        // The invite button is hidden for every row.
        holder.invite.setVisibility(View.GONE);
        if (selectMode) {
            holder.check.setVisibility(View.VISIBLE);
            if (selectedList.contains(number)) {
                holder.check.setChecked(true);
            } else {
                holder.check.setChecked(false);
            }
        } else {
            holder.check.setVisibility(View.GONE);
        }

        // The static flag is read on every bind, so rows drawn before contacts finish loading keep
        // the default photo until the list is redrawn.
        if (ContactListActivity.bLoadContactSucceed) {
            String tag = person.getId();
            // The photo view is tagged with the contact id so the callback can find it with
            // findViewWithTag.
            holder.photo.setTag(tag);
            Bitmap bitmap = null;
            bitmap = PhotoManager.getInstance().getContactPhoto(number, 
                                                                tag,
                                                                new AsyncImageLoader.ImageCallback() {
                                                                    @Override
                                                                    public void imageLoaded(final Bitmap bitmap, final String id) {
                                                                        handler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // Only a non-null bitmap is applied, and only if a
                                                                                // row still tagged with this id is in the list; a
                                                                                // row reused for another contact carries a different
                                                                                // tag.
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
            if (bitmap == null) {
                holder.photo.setImageResource(R.drawable.contact_default_photo);
            } else {
                holder.photo.setImageBitmap(bitmap);
            }
        } else {
            /** 联系人未载入完成时不获取图片 */
            holder.photo.setImageResource(R.drawable.contact_default_photo);
        }

        /**
         * 显示注册的状态
         */
        if (showRegiste && (state != null)) {
            // In registration mode the header text is the online or offline group label. The first
            // row always shows it, and a later row hides it when the previous contact's label is
            // the same.
            String s = getState(state.getState());
            holder.alpha.setText(s);
            if (position == 0) {
                holder.alpha.setVisibility(View.VISIBLE);
            } else {
                Person c2 = contactList.get(position - 1);
                nameContactId = c2.getId();
                number = PersonManager.getInstance().getNormalPhoneByContactId(nameContactId);
                PersonState ps = PersonManager.getInstance().getPersonStateByNumber(number);
                if (ps != null) {
                    String s2 = getState(ps.getState());
                    if (s2.equals(s)) {
                        holder.alpha.setVisibility(View.GONE);
                    } else {
                        holder.alpha.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // In the default mode the header is the contact's alpha string. It shows on the first
            // row and wherever it differs from the previous contact's, so each letter group is
            // labelled once.
            holder.alpha.setText(person.getAlpha());
            if (position == 0) {
                holder.alpha.setVisibility(View.VISIBLE);
            } else {
                Person c2 = contactList.get(position - 1);
                String a2 = c2.getAlpha();
                String a1 = person.getAlpha();
                if (a2.equals(a1)) {
                    holder.alpha.setVisibility(View.GONE);
                } else {
                    holder.alpha.setVisibility(View.VISIBLE);
                }
            }
        }

        // The state is lowercased before matching, so "Online" and "ONLINE" are treated alike.
        // online and any unrecognised state use the login_inline icon, and offline or hide hide
        // the icon.
        if (bFriend) {
            String s = state.getState();
            s = s.toLowerCase();
            if (s.equals("online")) {
                holder.stateIcon.setImageResource(R.drawable.login_inline);
            } else if (s.equals("offline") || s.equals("hide")) {
                holder.stateIcon.setVisibility(View.GONE);
            } else if (s.equals("busy")) {
                holder.stateIcon.setImageResource(R.drawable.login_busy);
            } else if (s.equals("leave")) {
                holder.stateIcon.setImageResource(R.drawable.login_leave);
            } else {
                holder.stateIcon.setImageResource(R.drawable.login_inline);
            }

            // getShowState expects the lowercased value prepared above.
            holder.state.setText(getShowState(s));
        }

        return convertView;
    }

    private class ListHolder {
        TextView alpha;
        TextView name;
        TextView state;
        TextView number;
        ImageView photo;
        ImageView regIcon;
        ImageView stateIcon;
        Button invite;
        CheckBox check;
    }

    /**
     * Case-insensitive mapping to a group label: offline and hide give offline_contact, and every
     * other value, including busy and leave, gives online_contact.
     */
    private String getState(String s) {
        String s1 = s.toLowerCase();
        String str;
        if (s1.equals("online")) {
            str = context.getString(R.string.online_contact);
            return str;
        } else if (s1.equals("busy")) {
            str = context.getString(R.string.online_contact);
            return str;
        } else if (s1.equals("offline") || s1.equals("hide")) {
            str = context.getString(R.string.offline_contact);
            return str;
        } else if (s1.equals("leave")) {
            str = context.getString(R.string.online_contact);
            return str;
        } else {
            // 同上
            str = context.getString(R.string.online_contact);
            return str;
        }
    }

    /**
     * Matches exact lowercase strings. offline and hide give an empty string, known states give
     * their localized label in brackets, and any other value is shown raw in brackets, e.g. "away"
     * gives "[away]".
     */
    private String getShowState(String s) {
        if (s.equals("online")) {
            return "[" + context.getString(R.string.online) + "]";
        } else if (s.equals("offline") || s.equals("hide")) {
            return "";
        } else if (s.equals("busy")) {
            return "[" + context.getString(R.string.busy) + "]";
        } else if (s.equals("leave")) {
            return "[" + context.getString(R.string.leave) + "]";
        } else if (s.equals("meeting")) {
            return "[" + context.getString(R.string.meeting) + "]";
        } else if (s.equals("eating")) {
            return "[" + context.getString(R.string.eating) + "]";
        } else if (s.equals("holiday")) {
            return "[" + context.getString(R.string.holiday) + "]";
        } else
            return "[" + s + "]";
    }
}
