/*
 * Static helpers over the Android contacts provider and the app's call records. Group lists come
 * from group-membership rows whose titles pass through transtaleGroup, and a chosen group id feeds
 * getContactListByGroup, which builds Person entries with getAlpha index letters. Number, name and
 * contact-id lookups chain provider queries. getNameByNumber also labels the DialRecordData built
 * for outgoing and incoming calls. Photo helpers read or write the Photo data row of a contact,
 * and the rest covers time labels, pinyin sort keys, toasts and number checks.
 */
package com.talromex.mway.mobilepartner.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.util.Log;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.database.DialRecordDataBase;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.model.ContactGroup;
import com.talromex.mway.mobilepartner.model.DialRecordData;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

@SuppressWarnings("deprecation")
public class Utils {
    /**
     * Call-type codes stored in dial records: GeneralIncomingData writes CALL_MISS,
     * GeneralOutgoingData writes CALL_DIAL, and updateRecordCallTypeToReceive rewrites a record to
     * CALL_RECEIVE.
     */
    public static int CALL_MISS = 3;
    public static int CALL_DIAL = 2;
    public static int CALL_RECEIVE = 1;
    public static int CALL_ALL = 0;
    /**
     * Compared with DialRecordData.getVideoType() in callContact to pick an ordinary phone call or
     * the video branch.
     */
    public static String TYPE_AUDIO = "audio";
    public static String TYPE_VIDEO = "video";

    /**
     * Pseudo group id that getContactListByGroup treats, like a null id, as a request for every
     * contact.
     */
    public static String GROUP_ALL = "000";// all contact
    public static String NOTIFY_RELOAD_CONTACT = "reload_contact";

    private static Map<String, String> statusMap = null;

    public static void initStatusMap() {

    }

    /**
     * Always returns null, so callers must null-check the result before using it as a map.
     */
    public static Map<String, String> getStatusMap() {
        return null;
    }

    public static void forceRefreshStatusMap() {

    }

    /**
     * Builds the group list for display, leaving out any group whose display name equals name1;
     * name1 must be non-null because equals is called on it first.
     */
    public static ArrayList<ContactGroup> getGroupList(Context context, String name1) {
        ArrayList<ContactGroup> list = new ArrayList<ContactGroup>();
    
        // add the GROUP_ALL entry unless it is the excluded group
        if (!(name1.equals("\u5168\u951f\u65a4\u62f7"))) {
            // The all-contacts entry comes first; provider groups are appended after it and some
            // are later moved to index 0.
            ContactGroup all = new ContactGroup(GROUP_ALL, "\u5168\u951f\u65a4\u62f7");
            list.add(all);
        }
    
        HashMap<String, String> groupmap = new HashMap<String, String>();
    
        ContentResolver cr = context.getContentResolver();
        List<String> list_raw = new ArrayList<String>();
        // The provider wraps the selection in parentheses, so closing the paren and adding GROUP
        // BY data1 makes each group row id come back once. This holds even though many contacts
        // share the same group.
        Cursor sameGroupCursor = cr.query(Data.CONTENT_URI,
                new String[] { Data.DATA1 },
                "mimetype='" + GroupMembership.CONTENT_ITEM_TYPE + "') GROUP BY (data1",
                null, Data.DATA1 + " asc");
        // Cursor rows are read in a do-while because moveToFirst has already positioned the cursor
        // on the first row.
        if (null != sameGroupCursor && sameGroupCursor.moveToFirst()) {
            do {
                String id = sameGroupCursor.getString(0);
                list_raw.add(id);
    
            } while (sameGroupCursor.moveToNext());
            sameGroupCursor.close();
        } else if (sameGroupCursor != null) {
            sameGroupCursor.close();
        }
    
        int size = list_raw.size();
        for (int i = 0; i < size; i++) {
            String id = list_raw.get(i);
            // One Groups query per membership id; each id is expected to have a Groups row, since
            // the title is read right after moveToFirst.
            Cursor cursor = cr.query(Groups.CONTENT_URI,
                    new String[] { Groups._ID, Groups.TITLE },
                    Groups._ID + "='" + id + "'", null, null);
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
            cursor.close();
            Log.i("UtilsTrace", "name=" + name);
    
            // transtaleGroup may return null, for example for the My Contacts system group, and
            // such groups are dropped here.
            name = transtaleGroup(name);// translating the group
            if (null != name) {
                // The map is keyed by group id, so iteration below follows HashMap order, not the
                // ascending id order of the query.
                groupmap.put(id, name);
            }
        }
    
        // Records whether the fixed top group came from the provider; if not, a synthetic entry is
        // added at the end.
        boolean topGroupExist = false;
        Iterator<Entry<String, String>> iter = groupmap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String raw = entry.getKey();
            String name = entry.getValue();
            // refuse to add the same group
            if (!name1.equals(name)) {
                ContactGroup contactgroup = new ContactGroup(raw, name);
                if (("\u951f\u65a4\u62f7\u951f\u65a4\u62f7").equals(name)) {
                    topGroupExist = true;
                    // The matching group is forced to the front, ahead of the all-contacts entry.
                    list.add(0, contactgroup);
                } else if (("\u951f\u65a4\u62f7\u951f\u65a4\u62f7").equals(name)) {
                    Log.i("UtilsTrace", "qita");
                    // If an entry with this name is already listed, the new row id is merged into
                    // it. For example, id "3" plus raw "7" becomes "3,7" rather than a second
                    // entry.
                    int i = getIndexFromList(list, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
                    if (i < 0) {
                        list.add(contactgroup);
                    } else {
                        ContactGroup temp = list.get(i);
                        String id = temp.getId();
                        id = id + "," + raw;
                        temp.setId(id);
                    }
                } else {
                    list.add(contactgroup);
                }
            }
        }
    
        // Adds a placeholder top group with id "111" when the provider had none, unless the caller
        // excluded that name.
        if (!topGroupExist && !("\u951f\u65a4\u62f7\u951f\u65a4\u62f7").equals(name1)) {
            ContactGroup contactgroup = new ContactGroup("111", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
            list.add(0, contactgroup);
        }
        Log.i("UtilsTrace", "size=" + list.size());
        return list;
    }

    /**
     * Linear scan returning the index of the first group whose name equals name2 exactly, or -1
     * when none does; group names must be non-null.
     */
    private static int getIndexFromList(ArrayList<ContactGroup> list, String name2) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ContactGroup group = list.get(i);
            String name = group.getName();
            if (name.equals(name2)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns Person entries for one group id, or for all contacts when the id is null or
     * GROUP_ALL. Each Person is built with -1 as its first argument and an alpha letter from
     * getAlpha.
     */
    public static ArrayList<Person> getContactListByGroup(Context context, String groupId) {
        ArrayList<Person> contactList = new ArrayList<Person>();

        ContentResolver cr = context.getContentResolver();
        if (groupId == null) {
            groupId = GROUP_ALL;
        }
        // Trimming lets " 000 " match GROUP_ALL; other ids are bound as a selection argument after
        // trimming.
        groupId = groupId.trim();
        boolean isQueryAll = (groupId.equals(GROUP_ALL));

        if (isQueryAll) {
            // query all
            Cursor cur = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.PHOTO_ID,
                    Contacts.DISPLAY_NAME, "sort_key" }, null, null, "sort_key");
            // getContactListByCursor reads the current row before advancing, so it is only called
            // once moveToFirst has succeeded.
            if (cur != null && cur.moveToFirst()) {
                contactList = getContactListByCursor(cur);
            }
            if (cur != null) {
                cur.close();
            }
            return contactList;
        } else {
            // query specific contact
            String selection = Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'"
                    + " AND " + "(" + GroupMembership.GROUP_ROW_ID + "=?" + ")";
            try {
                // Membership rows are found by GROUP_ROW_ID; column 0 of each row is then used as
                // the Contacts._ID in a second query.
                Cursor cur = cr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID, GroupMembership.GROUP_ROW_ID },
                        selection, new String[] { groupId }, "sort_key");
                if (cur != null && cur.moveToFirst()) {
                    do {
                        String id = String.valueOf(cur.getInt(0));
                        // One Contacts query per member row; members with no matching contact row
                        // are skipped.
                        Cursor cn = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.PHOTO_ID,
                                Contacts.DISPLAY_NAME, "sort_key" }, Contacts._ID + "='" + id + "'", null,
                                "sort_key");
                        if (cn != null && cn.moveToFirst()) {
                            String _id = cn.getString(0);
                            String photoID = cn.getString(1);
                            String name = cn.getString(2);
                            String sortkey = cn.getString(3);
                            String alpha = getAlpha(sortkey);
                            Person contact = new Person(-1, _id, photoID, name, sortkey, alpha);
                            contactList.add(contact);
                        }
                        if (cn != null) {
                            cn.close();
                        }
                    } while (cur.moveToNext());

                    cur.close();
                } else if (cur != null) {
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return contactList;
        }
    }

    /**
     * Cursor must already be on its first row and use the column order _ID, PHOTO_ID,
     * DISPLAY_NAME, sort_key. The do-while keeps that first row instead of skipping it.
     */
    private static ArrayList<Person> getContactListByCursor(Cursor cn) {
        ArrayList<Person> contactList = new ArrayList<Person>();
        int ID = 0, PHOTOID = 1, DISPLAYNAME = 2, SORTKEY = 3;
        do {
            String id = cn.getString(ID);
            String photoid = cn.getString(PHOTOID);
            String name = cn.getString(DISPLAYNAME);
            String sortkey = cn.getString(SORTKEY);
            String alpha = getAlpha(sortkey);
            Person contact = new Person(-1, id, photoid, name, sortkey, alpha);
            contactList.add(contact);
        } while (cn.moveToNext());
        return contactList;
    }

    /**
     * Returns the contact's PHOTO_ID, or null when the query gives no cursor or no contact has
     * this id.
     */
    public static String getPhotoId(Context context, String id) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Contacts.CONTENT_URI, new String[] { Contacts.PHOTO_ID },
                Contacts._ID + "=?", new String[] { id }, null);
        String photoId = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                photoId = cursor.getString(0);
            }
            cursor.close();
        }
        return photoId;
    }

    /**
     * Returns the display name for a contact id, or null when no row matches or the cursor is
     * null.
     */
    public static String getName(Context context, String id) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME },
                Contacts._ID + "=?", new String[] { id }, null);
        String name = null;
        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    /**
     * An empty result returns false.
     */
    public static Boolean isContactExist(Context context, String id) {
        // Any exception during the query leaves the result false, so an error looks the same as a
        // missing contact.
        Boolean flag = false;
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, Contacts._ID + "=?",
                    new String[] { id }, null);
    
            if (cursor != null) {
                String contactid = cursor.moveToFirst() ? cursor.getString(0) : null;
                Log.e("Utils isContactExist", "contactid = " + contactid);
                cursor.close();
                // An empty id string counts as not found, just like a null column value.
                if (contactid != null && !"".equals(contactid)) {
                    flag = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns the display name for an exact match on the stored Phone.NUMBER text, or the number
     * itself as a fallback. With a null context, no match, a blank name or an exception, the
     * number comes back. A null or blank number becomes "" first.
     */
    public static String getNameByNumber(Context context, String num) {
        if (num == null || "".equals(num.trim())) {
            num = "";
        }
        String name = num;
        if (context != null) {
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                // The match is plain string equality, so "138 0000 0000" will not find a contact
                // stored as "13800000000".
                Cursor c = cr.query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, 
                        ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{num}, null);
                if (c != null && c.moveToFirst()) {
                    // Only the first matching phone row is used when several contacts share the
                    // number.
                    int id = c.getInt(0);
                    c.close();
        
                    Uri u2 = ContactsContract.Contacts.CONTENT_URI;
                    Cursor c2 = cr.query(u2, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, 
                            ContactsContract.Contacts._ID + "=?", new String[]{id + ""}, null);
                    if (c2 != null && c2.moveToFirst()) {
                        name = c2.getString(0);
                        if (name == null || name.trim().equals("")) {
                            name = num;
                        }
                        c2.close();
                    } else if (c2 != null) {
                        c2.close();
                    }
                } else if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                Log.e("Utils", e.toString());
            }
        }
        return name;
    }

    // 通过联系人姓名查该联系人通讯录中的所有电话号码
    public static ArrayList<String> getNumberByName(Context context, String name) {
        ArrayList<String> phoneList = new ArrayList<String>();
    
        ContentResolver cr = context.getContentResolver();
        int id;
        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{name}, null);
        if (c != null && c.moveToFirst()) {
            id = c.getInt(0);
            Log.e("Utils", "id = " + id);

            Cursor c2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id + ""}, null);
            if (c2 != null && c2.moveToFirst()) {
                while (!c2.isAfterLast()) {
                    String number = c2.getString(0);
                    phoneList.add(number);
                    c2.moveToNext();
                }
                c2.close();
            } else if (c2 != null) {
                c2.close();
            }
            c.close();
        } else if (c != null) {
            c.close();
        }
    
        return phoneList;
    }
    
    // 通过联系人ID查该联系人的所有电话号码
    public static ArrayList<String> getNumberById(Context context, String id) {
        ArrayList<String> phoneList = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
    
        Cursor c2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id + ""}, null);
        if (c2 != null && c2.moveToFirst()) {
            while (!c2.isAfterLast()) {
                String number = c2.getString(0);
                phoneList.add(number);
                c2.moveToNext();
            }
            c2.close();
        } else if (c2 != null) {
            c2.close();
        }
        return phoneList;
    }

    /**
     * Returns the CONTACT_ID of the first phone row whose number equals the argument, or "" when
     * none does. A null number is searched as the text "null" because of the string concatenation.
     */
    public static String getIdByNumber(Context context, String number) {
        ContentResolver cr = context.getContentResolver();
        String id2 = "";
        Cursor c2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{number + ""}, null);
        if (c2 != null && c2.moveToFirst()) {
            id2 = c2.getString(0);
            c2.close();
        } else if (c2 != null) {
            c2.close();
        }
    
        return id2;
    }

    // 返回所有的phono
    public static ArrayList<String> getPhoneList(Context context) {
        ArrayList<String> phoneList = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();

        Cursor c2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (c2 != null && c2.moveToFirst()) {
            while (!c2.isAfterLast()) {
                String number = c2.getString(0);
                phoneList.add(number);
                c2.moveToNext();
            }
            c2.close();
        } else if (c2 != null) {
            c2.close();
        }
    
        return phoneList;
    }

    /**
     * Maps group titles to display labels and must get a non-null title. A title starting with
     * "System Group" is only checked for Family, Coworkers, Friends and My Contacts. So "System
     * Group: Favorites" comes back unchanged and never reaches the Favorite branch below.
     */
    public static String transtaleGroup(String nameString) {

        if (nameString.equals("\u951f\u65a4\u62f7\u951f\u65a4\u62f7")) {
            nameString = "\u951f\u65a4\u62f7\u951f\u65a4\u62f7*";
        } else if (nameString.startsWith("System Group")) {
            if (nameString.contains("Family")) {
                nameString = "\u951f\u65a4\u62f7\u951f\u65a4\u62f7";
            } else if (nameString.contains("Coworkers")) {
                nameString = "\u540c\u951f\u65a4\u62f7";
            } else if (nameString.contains("Friends")) {
                nameString = "\u951f\u65a4\u62f7\u951f\u65a4\u62f7";
            } else if (nameString.contains("My Contacts")) {
                // Null tells getGroupList to drop this group.
                nameString = null;
            }
        } else if (nameString.contains("Frequent")) {
            nameString = "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u7cfb";
        } else if (nameString.contains("Favorite")) {
            nameString = "\u951f\u79f8\u8be7\u62f7";
        } else if (nameString.contains("Starred")) {
            nameString = "\u951f\u65a4\u62f7\u6ce8";
        }
    
        return nameString;
    }

    /**
     * Saves bmp as JPEG at quality 100 into the contact's Photo data row. An existing row is
     * updated; otherwise a row is inserted on the contact's first raw contact. Nothing is written
     * when no raw contact is found, and bmp must be non-null.
     */
    public static void savePhoto(Context context, Bitmap bmp, String contactId) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();  
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);  
        byte[] bytes = stream.toByteArray();
        
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        
        // isPhotoExist runs once for this log line and again for the branch, so two queries are
        // made.
        Log.e("Utils savePhoto", "contactId = " + contactId + ", contact exist:" + isPhotoExist(context, contactId) 
        		+ ", bytes=" + bytes);
        
        if (isPhotoExist(context, contactId)) {
            values.clear();
            values.put(Photo.PHOTO, bytes);
            // The update targets every Photo row of the contact, not just the first.
            cr.update(Data.CONTENT_URI, values, 
                    Data.CONTACT_ID + "=? and " + Photo.MIMETYPE + "=?",
                    new String[]{contactId, Photo.CONTENT_ITEM_TYPE});
        } else {
            values.clear();
            int rawContact = getRawContactId(context, contactId);
            if (rawContact != -1) {
                values.put(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContact);
                values.put(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                values.put(Photo.PHOTO, bytes);
                
                Uri uri = cr.insert(Data.CONTENT_URI, values);
                Log.d("Utils savePhoto", "uri = " + uri );
            }else{
            	Log.e("Utils savePhoto", "!!! rawContactId =-1 " );
            }
        }
    }
    
    /**
     * Returns RAW_CONTACT_ID of the first Data row of the contact, or -1 when none exists.
     * contactId is pasted into the selection unquoted, so it must be numeric text.
     */
    public static int getRawContactId(Context context, String contactId) {  
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = " + contactId, null, null);  
        if (cursor != null){
            if(cursor.moveToNext()) {  
                int rawContactId = cursor.getInt(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
                cursor.close();
                return rawContactId;
            } 
            cursor.close();
        }
        return -1;
    }
    
    /**
     * True only when the first Photo row of the contact has a non-null blob; a row with an empty
     * PHOTO column gives false.
     */
    public static boolean isPhotoExist(Context context, String id) {
        String photoSelector = Data.CONTACT_ID + "="+id+" AND " + Data.MIMETYPE + "='"+Photo.CONTENT_ITEM_TYPE+"'";
        String[] projection = {Photo.PHOTO};
        ContentResolver cr = context.getContentResolver();
        Cursor photoCr = cr.query(Data.CONTENT_URI, projection, photoSelector, null, null);
        boolean flag = false;
        if (photoCr != null) {
            if (photoCr.moveToFirst()) {
                byte[] contactPhoto = photoCr.getBlob(0);
                if (contactPhoto != null) {
                    flag = true;
                }
            }
            photoCr.close();
        } 
        return flag;
    }

    /**
     * Turns epoch milliseconds, given as a decimal string, into a short label; null or "" gives
     * "", and non-numeric text throws NumberFormatException.
     */
    public static String getTimeString(String recordtime1) {
        int n = 0;
        if (recordtime1 == null || recordtime1.equals("")) {
            return "";
        }
        // 对时间进行显示装换来显示
        long time = Long.parseLong(recordtime1);
        java.util.Date date = new java.util.Date(time);
        SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        String recordtime = timeformat.format(date);
        String recorddate = dateformat.format(date);
        String times[] = recordtime.split(":");
        String dates[] = recorddate.split("-");
        System.out.println("++recordtime=" + recordtime + ", recorddate=" + recorddate);
        long l1 = System.currentTimeMillis();
        java.util.Date date1 = new java.util.Date(l1);
        String nowdate = dateformat.format(date1);
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        try {
            // Both calendars are reparsed from yyyy-MM-dd, so they sit at local midnight and the
            // count below works in whole days. On a parse error the calendars stay at the current
            // time.
            c1.setTime(dateformat.parse(recorddate));
            c2.setTime(dateformat.parse(nowdate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 接下来判断c1和c2的大小
        while (!c1.after(c2)) {
            n++;
            c1.add(Calendar.DATE, 1);
        }
        // Over 366 days shows year, month and day; 9 to 366 shows month and day.
        if (n > 366) {
            return dates[0] + "\u951f\u65a4\u62f7" + dates[1] + "\u951f\u65a4\u62f7" + dates[2] + "\u951f\u65a4\u62f7";
        } else if (n > 8) {
            return dates[1] + "\u951f\u65a4\u62f7" + dates[2] + "\u951f\u65a4\u62f7";
        } else if (n > 2) {
            return (n - 1) + "\u951f\u65a4\u62f7\u524d";
        } else if (n > 1) {
            return "\u951f\u65a4\u62f7\u951f\u65a4\u62f7";
        } else {
            return times[0] + ":" + times[1];
        }
    }

    /**
     * Returns the upper-cased first character when it is an ASCII letter, else "#". For example,
     * "zhang" gives "Z", while "3abc", null or "" give "#".
     */
    public static String getAlpha(String str) {
        if (str == null || str.equals("")) {
            return "#";
        }

        if (isFirstAlpha(str)) {
            return String.valueOf(Character.toUpperCase(str.charAt(0)));
        }

        return "#";

    }

    /**
     * lookingAt tests only a prefix, so just the first character decides the result.
     */
    private static boolean isFirstAlpha(String str) {
        String regEx = "^[A-Za-z]";
        Pattern pat = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
        Matcher mat = pat.matcher(str);

        return mat.lookingAt();
    }

    /**
     * Builds a sort string character by character. A character with a Hanyu Pinyin reading adds
     * its first reading minus its last character and then the character itself. Other characters
     * are copied unchanged, and null input gives "".
     */
    public static String getPinyin(String string) {
        if (null != string) {
            StringBuffer sb = new StringBuffer();
            int length = string.length();
            char[] charStr = string.toCharArray();
            for (int i = 0; i < length; i++) {
                // PinyinHelper returns null for characters without a Hanyu reading, such as ASCII
                // letters and digits.
                String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(charStr[i]);
                for (int j = 0; null != pinyins && j < pinyins.length; j++) {
                    Log.i("GetPinyin", " conver, pinyins=" + pinyins[j]);
                }
                if (null == pinyins) {
                    sb.append(charStr[i]);
                } else {
                    pinyins[0] = pinyins[0].substring(0, (pinyins[0].length() - 1));// 去除拼音中的声调
                    sb.append(pinyins[0]);
                    sb.append(charStr[i]);// to avoid the same character.
                }
            }

            return sb.toString();
        }
        return "";
    }

    /**
     * Insertion sort into a new list by getPinyin, leaving the input list untouched. Each item
     * goes before the first entry with a strictly greater key, so equal keys keep their input
     * order. The cost grows with the square of the list size.
     */
    public static ArrayList<Person> sortList(ArrayList<Person> list) {
        ArrayList<Person> dest = new ArrayList<Person>();
        int addindex;
        int size;

        
        Log.i("UtilsTrace", "sort list");
        for (int i = 0; i < list.size(); i++) {
            Person contact1 = list.get(i);
            size = dest.size();
            addindex = size;
            for (int j = 0; j < size; j++) {
                Person contact2 = dest.get(j);
                if (contact1.getPinyin().compareTo(contact2.getPinyin()) < 0) {
                    addindex = j;
                    break;
                }
            }
            dest.add(addindex, contact1);
        }

        return dest;
    }

    /**
     * Audio records start ACTION_CALL on a tel: URI. Video records only compare the number with
     * the local IMS user name from RcsSettings and show a toast when they are equal. Any other
     * type does nothing.
     */
    public static void callContact(Context context, DialRecordData data) {
        Log.e("Utils", data.getVideoType());
        Log.e("Utils", data.getPhoneNum());
        if (data.getVideoType().equals(TYPE_AUDIO)) {
            Intent intent = new Intent(
                    "android.intent.action.CALL",
                    Uri.parse("tel:" + data.getPhoneNum()));
            // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, such as a service
            // or application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (data.getVideoType().equals(TYPE_VIDEO)) {
            String local_number_str = RcsSettings.getInstance().getUserProfileImsUserName();
            if (local_number_str.equals(data.getPhoneNum())) {
                Toast.makeText(context,
                        "\u951f\u65a4\u62f7\u951f\u6770\u9769\u62f7\u951f\u7686\u7877\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u9891\u951f\u65a4\u62f7\u951f\u65a4\u62f7",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Marks an existing dial record, by database id, as received through the DialRecordDataBase
     * singleton.
     */
    public static void updateRecordCallTypeToReceive(long id) {
        DialRecordDataBase.getInstance().updateRecordCallType(id,
                Utils.CALL_RECEIVE);
    }

    /**
     * Builds an outgoing record stamped now in milliseconds, the same format getTimeString parses.
     * The name falls back to the number when no contact matches.
     */
    public static DialRecordData GeneralOutgoingData(Context context,
            String num, String type) {
        String name = Utils.getNameByNumber(context, num);
        String recordTime = String.valueOf(System.currentTimeMillis());
        DialRecordData newData = new DialRecordData(num, name,
                Utils.CALL_DIAL, recordTime, type);
        return newData;
    }
    
    /**
     * Incoming records start as CALL_MISS and stay missed unless updateRecordCallTypeToReceive is
     * later applied to their id.
     */
    public static DialRecordData GeneralIncomingData(Context context,
            String num, String type) {
        String name = Utils.getNameByNumber(context, num);
        String recordTime = String.valueOf(System.currentTimeMillis());
        DialRecordData newData = new DialRecordData(num, name,
                Utils.CALL_MISS, recordTime, type);
        return newData;
    }

    /**
     * Follows number, then contact id, then PHOTO_ID, then the Data row blob, and decodes the
     * result into a Bitmap. It returns null at any step with no match or a null blob.
     */
    public static Bitmap getPhoto(Context context, String number) {
        if (number == null || "".equals(number.trim())) {
            number = "";
        }
    
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor c = cr.query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{number}, null);
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(0);
            String photo_id = null;
            // The contact id is an int from the provider, so concatenating it into the selection
            // keeps it numeric.
            String selection1 = Contacts._ID + " = " + id;

            Cursor cur1 = context.getContentResolver().query(
                    Contacts.CONTENT_URI, null, selection1, null, null);
            if (cur1 != null && cur1.getCount() > 0) {
                cur1.moveToFirst();
                photo_id = cur1.getString(cur1.getColumnIndex(Contacts.PHOTO_ID));
                cur1.close();
            } else if (cur1 != null) {
                cur1.close();
            }

            String[] projection = new String[] { Photo.PHOTO };
            // If PHOTO_ID is null this becomes "_id = null", which SQL never treats as true. The
            // query then returns no rows and the method returns null.
            String selection = Data._ID + " = " + photo_id;

            Cursor cur = context.getContentResolver().query(
                    Data.CONTENT_URI, projection, selection, null, null);

            if (cur != null && cur.moveToFirst()) {
                byte[] contactIcon = cur.getBlob(0);
                Bitmap bitmap = null;
                if (contactIcon != null) {
                    bitmap = BitmapFactory.decodeByteArray(contactIcon, 0,
                            contactIcon.length);
                }
                cur.close();
                c.close();
                return bitmap;
            } else {
                if (cur != null) {
                    cur.close();
                }
                c.close();
                return null;
            }
        } else {
            if (c != null) {
                c.close();
            }
            return null;
        }
    }

    public static void toastLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    
    public static void toastShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * True only for MEDIA_MOUNTED, so read-only media or removed storage gives false.
     */
    public static boolean isSDCardExist() {
        String sdStatus = Environment.getExternalStorageState();
        return sdStatus.equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * matches() must cover the whole string, unlike the prefix check in isFirstAlpha.
     */
    private static boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
    
    /**
     * 验证手机格式, 目前验证13, 15开头的号码
     * @param mobiles the number to check
     * @return whether the number matches the handset pattern
     */
    public static boolean IsHandset(String mobiles) {
        // mobiles must be non-null. For example, "15912345678" matches as 1, then 5, then nine
        // digits. "18912345678" fails because 8 is outside the second class.
        String telRegex = "^[0,1]+[3,5]+\\d{9}$";
        return match(telRegex, mobiles);
    }

    /**
     * Removes one trailing lowercase "v"; "123v" gives "123" and "123vv" gives "123v". IMEI must
     * be non-null.
     */
    public static String delV(String IMEI) {
        if(IMEI.endsWith("v")) {
            return IMEI.substring(0, IMEI.length()-1);
        }else {
            return IMEI;
        }
    }
    
    /**
     * Appends "v" only when it is not already the last character; for strings without a trailing
     * "v", delV undoes it.
     */
    public static String addV(String IMEI) {
        if(!IMEI.endsWith("v")) {
            return (IMEI + "v");
        }else {
            return IMEI;
        }
    }
}
