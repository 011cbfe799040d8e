/*
 * Caches the device's contacts from the Android contacts provider: a Person list and a map from
 * contact id to phone numbers. It also keeps a list of PersonState entries for numbers known to
 * the presence service, mirrored in ContactDataBase. loadAllContactFromDB fills the caches in
 * order: contacts, then numbers, then states from the local database. Most lookups here read these
 * caches and give empty lists, null or -1 until that load has run. Other methods write straight to
 * the provider, creating or deleting raw contacts, phone rows, notes and groups, and restoring a
 * backup. Presence notifications arrive as XML, are parsed with SAX handlers, update the state
 * list and broadcast a refresh intent, while outgoing sync and backup requests are XML strings
 * that are AES-encrypted and Base64-encoded.
 */
package com.talromex.mway.mobilepartner.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.activity.ContactBackup;
import com.talromex.mway.mobilepartner.activity.OtherPlaceLoginDialog;
import com.talromex.mway.mobilepartner.database.ContactDataBase;
import com.talromex.mway.mobilepartner.model.ContactGroup;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.model.RecoveryContact;
import com.talromex.mway.mobilepartner.parser.OfflineNotifyHandler;
import com.talromex.mway.mobilepartner.parser.SubNotifyHandler;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.AES;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.MyBase64;
import com.talromex.mway.mobilepartner.utils.StringUtils;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * getInstance hands out one shared instance, but the constructor is public, so separate instances
 * can exist and each holds its own caches. The synchronized methods lock on the instance they are
 * called on.
 */
public class PersonManager {
    /**
     * Created lazily by getInstance on first use.
     */
    private static PersonManager instance;
    private Context context;

    /**
     * After loadAllContactFromDB this holds only contacts with at least one phone number, in
     * sort-key order. initContactList and the load methods replace the list object rather than
     * clearing it, so a list returned earlier by getAllContactList keeps the old contents.
     */
    private ArrayList<Person> contactList;// All contact list
    /**
     * New presence notifications are inserted at index 0. Every lookup normalises its argument to
     * the "+86" form before comparing it with getNumber, so stored numbers are matched in that
     * form.
     */
    private ArrayList<PersonState> stateList;// All user that can contact with

    /**
     * Keys are contact ids as strings. Values are the numbers exactly as the provider stores them,
     * with no prefix normalisation. Filled by loadAllNumberFromDB and extended by
     * addNewPhoneToContact.
     */
    private HashMap<String, ArrayList<String>> phoneMap;
    /**
     * Flat list of every number in phoneMap, duplicates included. It stays null until
     * loadAllNumberFromDB creates it.
     */
    private ArrayList<String> allPhoneList;
    /**
     * Set true only when the contacts query returned at least one row, and nothing in this class
     * sets it back to false. Until then getContactSize reports -1.
     */
    private boolean hasContact = false;
    /**
     * Set by both addPersonState overloads and cleared by clearState and clearStateDB.
     * refreshAllContactFromDB fills stateList without touching it, so getStateSize stays -1 after
     * a database load until a state is added.
     */
    private boolean hasState = false;
    /**
     * Raw column name used both as a projection column and as the sort order for provider queries.
     */
    private static final String SORT_KEY = "sort_key";
    /**
     * Column order here must match the INDEX_ constants below, because rows are read by position.
     */
    private static final String[] CONTACT_PROJECTION = {
        Contacts._ID, // 0
        Contacts.DISPLAY_NAME, // 1
        Contacts.PHOTO_ID, // 2
        SORT_KEY, // 3
        Contacts.HAS_PHONE_NUMBER, // 4
    };

    private static final int INDEX_CONTACTS_ID = 0;
    private static final int INDEX_DISPLAY_NAME = 1;
    private static final int INDEX_PHOTO_ID = 2;
    private static final int INDEX_SORT_KEY = 3;
    private static final int INDEX_HAS_NUMBER = 4;
    
    /**
     * Lazy creation without locking; the first call builds the instance with the application
     * context.
     */
    public static PersonManager getInstance() {
        if (instance == null) {
            instance = new PersonManager();
        }
        return instance;
    }

    /**
     * allPhoneList is deliberately not created here; it stays null until a number load.
     */
    public PersonManager() {
        context = MainApplication.getContext();
        contactList = new ArrayList<Person>();
        stateList = new ArrayList<PersonState>();
        phoneMap = new HashMap<String, ArrayList<String>>();
    }
    
    /**
     * Resets the contact list and number map only. stateList, allPhoneList and hasContact are left
     * as they were.
     */
    public void initContactList() {
        contactList = new ArrayList<Person>();
        phoneMap = new HashMap<String, ArrayList<String>>();
    }

    /**
     * Appends without a duplicate check. Callers rebuild the list from scratch so that ids stay
     * unique.
     */
    private synchronized void addContact(Person contact) {
        contactList.add(contact);
    }

    public synchronized void removeContact(Person contact) {
        contactList.remove(contact);
    }

    /**
     * Appends to memory and persists through ContactDataBase.addOrUpdateState. The in-memory list
     * does not deduplicate, so onSubscriptionEvent removes any older entry for the number first.
     */
    public synchronized void addPersonState(PersonState state) {
        hasState = true;
        stateList.add(state);
        saveStateToDB(state);
    }

    /**
     * Inserting at position 0 puts the newest state first, so the front-to-back scans in the
     * lookups find it before any older entry.
     */
    public synchronized void addPersonState(PersonState state, int position) {
        hasState = true;
        stateList.add(position, state);
        saveStateToDB(state);
    }

    /**
     * Adds the "+86" prefix when missing, so "12345" is matched as "+8612345". Only the first
     * matching entry is removed, and the database copy is left alone.
     */
    public synchronized void removePersonState(String number) {
        if (!number.startsWith("+86")) {
            number = "+86" + number;
        }
        int size = stateList.size();
        for (int i = 0; i < size; i++) {
            if (number.equals(stateList.get(i).getNumber())) {
                stateList.remove(i);
                break;
            }
        }
    }

    /**
     * Queries the provider on every call; nothing is cached.
     */
    public ArrayList<ContactGroup> getGroupList() {
        return loadAllGroup();
    }

    /**
     * null, "" and "all" return the live cached list itself, not a copy. "registed" filters the
     * cache by presence. Any other value is a group row id: its membership rows are read sorted by
     * sort key, each returned id is looked up with getContactById, and ids not in the cache (such
     * as contacts without numbers) are dropped.
     */
    public synchronized ArrayList<Person> getContactListByGroup(
            String groupId) {
        ArrayList<Person> tmpContactList;
        if (groupId == null || groupId.equals("") || groupId.equals("all")) {
            tmpContactList = contactList;
        } else if (groupId.equals("registed")) {
            tmpContactList = getRegistedContact();
        } else {

            tmpContactList = new ArrayList<Person>();
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String selection = ContactsContract.Data.MIMETYPE
                    + "='vnd.android.cursor.item/group_membership' AND ("
                    + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?)";
            String orderBy = Contacts.SORT_KEY_PRIMARY;
            Cursor c = context.getContentResolver().query(uri,
                    new String[] {
                            ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                            Contacts.SORT_KEY_PRIMARY
                    }, selection, new String[] {
                            groupId
                    }, orderBy);
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String id = c.getString(0);
                    Person tmpContact = getContactById(id);
                    if (tmpContact != null) {
                        tmpContactList.add(tmpContact);
                    }
                    c.moveToNext();
                }
            }
            if (c != null) {
                c.close();
            }
        }
        return tmpContactList;
    }

    /**
     * Joins every number of every contact in the group with ";" and then removes the leading
     * separator. For example, contacts with numbers [a, b] and [c] build ";a;b;c" and return
     * "a;b;c". An empty group returns "".
     */
    public String getNumbersByGroupId(String groupId) {
        StringBuffer buf = new StringBuffer();
        
        ArrayList<Person> tmpContactList = getContactListByGroup(groupId);
        int s1 = tmpContactList.size();
        for (int i = 0; i < s1; i++) {
            String id = tmpContactList.get(i).getId();
            ArrayList<String> numList = getPhoneListByContactId(id);
            int s2 = numList.size();
            for (int j = 0; j < s2; j++) {
                buf.append(";");
                buf.append(numList.get(j));
            }
        }
        String ret = buf.toString();
        if (ret.length() > 0) {
            ret = ret.substring(1);
        }
        return ret;
    }

    /**
     * A contact is included when any of its cached numbers has a PersonState. The inner break
     * means each contact is added at most once. Before a load getContactSize is -1, so the loop
     * does not run and the result is empty.
     */
    public synchronized ArrayList<Person> getRegistedContact() {
        ArrayList<Person> tempContactList = new ArrayList<Person>();
        int ContactSize = getContactSize();
        for (int i = 0; i < ContactSize; i++) {
            Person _contact = getContact(i);
            ArrayList<String> phoneList = getPhoneListByContactId(_contact.getId());
            if (phoneList != null && phoneList.size() > 0) {
                int phoneSize = phoneList.size();
                for (int j = 0; j < phoneSize; j++) {
                	PersonState personState = getPersonStateByNumber(phoneList.get(j));
                	if (personState != null) {
                        tempContactList.add(_contact);
                        break;
                	}
                }
            }
        }
        return tempContactList;
    }

    /**
     * Complement of getRegistedContact: contacts where none of the numbers has a PersonState, plus
     * contacts with no cached numbers at all.
     */
    public ArrayList<Person> getNoRegContactList() {
        ArrayList<Person> tempContactList = new ArrayList<Person>();
        int ContactSize = getContactSize();
        for (int i = 0; i < ContactSize; i++) {
            Person _contact = getContact(i);
            ArrayList<String> phoneList = getPhoneListByContactId(_contact.getId());
            if (phoneList != null && phoneList.size() > 0) {
            	boolean isReg = false;
                int phoneSize = phoneList.size();
                for (int j = 0; j < phoneSize; j++) {
                	PersonState personState = getPersonStateByNumber(phoneList.get(j));
                	if (personState != null) {
                		isReg = true;
                        break;
                	}
                }
                if (!isReg) {
                    tempContactList.add(_contact);
                }
            } else {
            	tempContactList.add(_contact);
            }
        }
        return tempContactList;
    }

    /**
     * Reads the provider directly and builds fresh Person objects with the same filtering and null
     * defaults as loadAllContactFromDB. The result is not stored in the cache, so it is not the
     * same objects that getContactById returns.
     */
    public ArrayList<Person> getContactListNoInGroup(String oldGroupId) {

        ArrayList<Person> tempContactList = new ArrayList<Person>();
        Uri uri = Contacts.CONTENT_URI;
		String orderBy = SORT_KEY;
		Cursor c = context.getContentResolver().query(uri, CONTACT_PROJECTION, null, null, orderBy);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
            	
            	// HAS_PHONE_NUMBER is 0 for contacts without a number; those rows are skipped.
            	int hasNumber = c.getInt(INDEX_HAS_NUMBER);
            	if (hasNumber <= 0) {
            		c.moveToNext();
            		continue;
            	}
                String id = c.getString(INDEX_CONTACTS_ID);
                String name = c.getString(INDEX_DISPLAY_NAME);
                if (name == null) {
                    name = "";
                }
                String photoId = c.getString(INDEX_PHOTO_ID);
                String pinyin = c.getString(INDEX_SORT_KEY);
                if (pinyin == null) {
                    pinyin = "";
                }
                // The index letter is derived from the sort key; an empty key is passed through as
                // "".
                String alpha = Utils.getAlpha(pinyin);
                Person _contact = new Person();
                _contact.setId(id);
                _contact.setName(name);
                _contact.setPinyin(pinyin);
                _contact.setPhotoId(photoId);
                _contact.setAlpha(alpha);
                tempContactList.add(_contact);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return tempContactList;
    }

    /**
     * Returns the live list under the lock. Changes made later through addContact or deleteContact
     * show up in it until initContactList swaps in a new list.
     */
    public synchronized ArrayList<Person> getAllContactList() {
        return contactList;
    }

    /**
     * Subsequence match on the cached sort key: every character of key must appear in order, with
     * anything in between, ignoring case. For example "zs" becomes .*\Qz\E.*\Qs\E.*, which matches
     * "zhang san". Because of the leading ".*", lookingAt can match anywhere in the string.
     */
    public synchronized ArrayList<Person> mathContact(String key) {
        ArrayList<Person> searchList = new ArrayList<Person>();
        Pattern pattern =
                Pattern.compile(getRegString(key), Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < contactList.size(); i++) {
            Person _contact = contactList.get(i);
            String pinyin = _contact.getPinyin();
            Matcher matcher = pattern.matcher(pinyin);
            if (matcher.lookingAt()) {
                searchList.add(_contact);
            }
        }
        return searchList;
    }

    /**
     * Searches the provider's phone rows with SQL LIKE on display name or number, wrapping key in
     * "%". One result is added per matching phone row, so a contact with two matching numbers
     * appears twice. Ids not in the cache are skipped.
     */
    public synchronized ArrayList<Person> mathContact(String key,
            ArrayList<Person> newSearchList) {
        String selString = "%" + key + "%";
        ArrayList<Person> searchList = new ArrayList<Person>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] {
                        Phone.CONTACT_ID
                },
                Data.DISPLAY_NAME + " like ? OR " + Phone.NUMBER + " like ?",
                new String[] {selString, selString}, SORT_KEY);
        if (c != null && c.moveToFirst()) {
        	LogHelper.trace("count="+c.getCount());
            while (!c.isAfterLast()) {
                String id = c.getString(0);
                LogHelper.trace("id="+id);
                Person p = getContactById(id);
                if (p != null) {
                	searchList.add(p);
                }
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return searchList;
    }

    /**
     * Drops '*', '.', '+' and '/' from the input and quotes every other character, joining them
     * with ".*". For example "a.b" gives .*\Qa\E.*\Qb\E.*. An empty or fully stripped input gives
     * ".*", which matches every contact.
     */
    private String getRegString(String inputText) {
        StringBuffer finalRegString = new StringBuffer();
        char[] textTochar = inputText.toCharArray();
        finalRegString.append(".*");
        int len = textTochar.length;
        for (int i = 0; i < len; i++) {
            if (textTochar[i] == '*' || textTochar[i] == '.'
                    || textTochar[i] == '+' || textTochar[i] == '/') {
                continue;
            }
            finalRegString.append(Pattern.quote(String.valueOf(textTochar[i])));
            finalRegString.append(".*");
        }
        return finalRegString.toString();
    }
    
    /**
     * Full reload in a fixed order: reset the caches, read contacts, then rebuild the number map,
     * then replace stateList from ContactDataBase. Callers that need phone or state lookups depend
     * on this sequence having finished.
     */
    public synchronized void loadAllContactFromDB() {
        initContactList();
        Uri uri = Contacts.CONTENT_URI;
		String orderBy = SORT_KEY;
        Cursor c = context.getContentResolver().query(uri, CONTACT_PROJECTION, null, null, orderBy);

        // hasContact becomes true as soon as any contact row exists, even if every row is later
        // skipped for having no number.
        if (c.moveToFirst()) {
            hasContact = true;
            while (!c.isAfterLast()) {
            	int hasNumber = c.getInt(INDEX_HAS_NUMBER);
            	if (hasNumber <= 0) {
            		c.moveToNext();
            		continue;
            	}
                String id = c.getString(INDEX_CONTACTS_ID);
                String name = c.getString(INDEX_DISPLAY_NAME);
                if (name == null) {
                    name = "";
                }
                String photoId = c.getString(INDEX_PHOTO_ID);
                String pinyin = c.getString(INDEX_SORT_KEY);
                if (pinyin == null) {
                    pinyin = "";
                }
                String alpha = Utils.getAlpha(pinyin);
                Person _contact = new Person();
                _contact.setId(id);
                _contact.setName(name);
                _contact.setPinyin(pinyin);
                _contact.setPhotoId(photoId);
                _contact.setAlpha(alpha);
                // Goes through getInstance, so rows land in the singleton's list. That is this
                // object whenever the method is reached through getInstance.
                getInstance().addContact(_contact);
                c.moveToNext();
            }
        }
        c.close();
        // Numbers load after contacts so that phoneMap matches the ids just cached.
        loadAllNumberFromDB();
        refreshAllContactFromDB();
    }
    
    /**
     * Unlike loadAllContactFromDB, this keeps contacts without phone numbers, applies no
     * empty-string defaults, and leaves phoneMap, stateList and hasContact untouched.
     */
    public void loadAllPersonFromDB() {
        contactList = new ArrayList<Person>();
        Uri uri = Contacts.CONTENT_URI;
        String orderBy = SORT_KEY;
        Cursor c = context.getContentResolver().query(uri, CONTACT_PROJECTION, null, null,
                orderBy);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String id = c.getString(INDEX_CONTACTS_ID);
                String name = c.getString(INDEX_DISPLAY_NAME);
                String photoId = c.getString(INDEX_PHOTO_ID);
                String pinyin = c.getString(INDEX_SORT_KEY);
                String alpha = Utils.getAlpha(pinyin);
                Person _contact = new Person();
                _contact.setId(id);
                _contact.setName(name);
                _contact.setPinyin(pinyin);
                _contact.setPhotoId(photoId);
                _contact.setAlpha(alpha);
                addContact(_contact);
                c.moveToNext();
            }
        }
        c.close();
    }

    /**
     * Returns groups not marked deleted whose title is non-empty, with titles passed through
     * transtaleGroup. The group id comes back as the provider's row id string.
     */
    private synchronized ArrayList<ContactGroup> loadAllGroup() {
        ArrayList<ContactGroup> result = new ArrayList<ContactGroup>();
        Cursor cursor = context.getContentResolver().query(
                Groups.CONTENT_URI, new String[] {
                        Groups._ID, Groups.TITLE
                },
                Groups.DELETED + "=?", new String[] {
                "0"
                }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);
                    if (name != null && !name.equals("")) {
                        name = transtaleGroup(name);
                        result.add(new ContactGroup(id, name));
                    }
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Maps some built-in group titles to localised strings by case-sensitive substring tests. For
     * example "System Group: Friends" becomes R.string.friend. Titles starting with "System Group"
     * are checked only for Family, Coworkers and Friends, and "My Contacts" is returned unchanged.
     * Other titles are checked for Frequent, Favorite and Starred, and anything else is returned
     * as given.
     */
    private static String transtaleGroup(String nameString) {
        Context c = MainApplication.getContext();
        if (nameString.startsWith("System Group")) {
            if (nameString.contains("Family")) {
                nameString = c.getString(R.string.family);
            } else if (nameString.contains("Coworkers")) {
                nameString = c.getString(R.string.worker);
            } else if (nameString.contains("Friends")) {
                nameString = c.getString(R.string.friend);
            } else if (nameString.contains("My Contacts")) {
                // "My Contacts" keeps its original name
            }
        } else {
            if (nameString.contains("Frequent")) {
                nameString = c.getString(R.string.frequent);
            } else if (nameString.contains("Favorite")) {
                nameString = c.getString(R.string.fav);
            } else if (nameString.contains("Starred")) {
                nameString = c.getString(R.string.starred);
            }
        }
        return nameString;
    }

    /**
     * "" returns "". A group id with no row in the provider falls back to the id string itself.
     */
    public synchronized String getGroupNameByGroupId(String id) {
        if (id.equals("")) {
            return "";
        }
        String groupName = getGroupNameByIdFromDB(id);
        if (groupName == null) {
            groupName = id;
        }
        return groupName;
    }

    /**
     * Joins the translated names of every group the raw contact belongs to with "_". For example,
     * groups A and B build "_A_B" and return "A_B". The result is "" when there are no memberships
     * and null for an empty id.
     */
    public synchronized String getGroupNameByContactId(String id) {
        if (!id.equals("")) {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String selection = ContactsContract.Data.MIMETYPE
                    + "='vnd.android.cursor.item/group_membership'"
                    + " AND ("
                    + ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID
                    + "=?)";
            Cursor c = context.getContentResolver().query(uri, new String[] {
                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
            }, selection, new String[] {
                id
            }, null);
            if (c != null && c.moveToFirst()) {
                String ret = "";
                while (!c.isAfterLast()) {
                    ret = ret + "_";
                    String groupId = c.getString(0);
                    ret = ret + getGroupNameByGroupId(groupId);
                    c.moveToNext();
                }
                c.close();
                return ret.substring(1);
            }
            if (c != null) {
                c.close();
            }
            return "";
        }
        return null;
    }

    /**
     * Returns the group row ids wrapped in underscores on both sides. For example, ids 3 and 7
     * give "_3_7_", so a substring test for "_3_" cannot hit id 13. With no memberships the result
     * is "".
     */
    public synchronized String getContactGroupId(String id) {

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String selection = ContactsContract.Data.MIMETYPE
                + "='vnd.android.cursor.item/group_membership'" + " AND ("
                + ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + "=?)";
        Cursor c = context.getContentResolver().query(uri, new String[] {
                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
        }, selection, new String[] {
                id
        }, null);
        if (c != null && c.moveToFirst()) {
            StringBuffer ret = new StringBuffer();
            while (!c.isAfterLast()) {
                ret.append("_");
                String _id = c.getString(0);
                ret.append(_id);
                c.moveToNext();
            }
            ret.append("_");
            c.close();
            return ret.toString();
        }
        if (c != null) {
            c.close();
        }
        return "";
    }
    
    /**
     * Uses the same "+86" normalisation as the other lookups and returns "" when no state exists
     * for the number.
     */
    public synchronized String getPhotoEtagByNumber(String number) {
        if (!number.startsWith("+86")) {
            number = "+86" + number;
        }
        int size = stateList.size();
        for (int i = 0; i < size; i++) {
            String _number = stateList.get(i).getNumber();
            if (_number.equals(number)) {
                return stateList.get(i).getEtag();
            }
        }
        return "";
    }
    
    /**
     * null or "" returns null. Otherwise the first state whose stored number equals the prefixed
     * form is returned.
     */
    public synchronized PersonState getPersonStateByNumber(String number) {
    	if (number == null || number.equals("")) {
    		return null;
    	}
        if (!number.startsWith("+86")) {
            number = "+86" + number;
        }
        int size = stateList.size();
        for (int i = 0; i < size; i++) {
            String _number = stateList.get(i).getNumber();
            if (_number.equals(number)) {
                return stateList.get(i);
            }
        }
        return null;
    }

    /**
     * The two anonymous URIs and call-reminder numbers get fixed localised labels. Otherwise the
     * provider is searched under both forms of the number: "12345" is also tried as "+8612345",
     * and "+8612345" as "12345". The first row's display name is returned, or the input itself
     * when nothing matches.
     */
    public synchronized String getPersonNameByNumber(String number) {
        if ("anonymous@anonymous".equals(number)
                || "unavailable@anonymous.invalid".equals(number)) {
            return context.getString(R.string.anonymous_call);
        } else if (CallReminderUtil.isCallReminderNumber(number)) {
            return context.getString(R.string.call_reminder);
        }

        String pNum = null;
        if (!number.startsWith("+86")) {
            pNum = "+86" + number;
        } else {
            pNum = number.substring(3);
        }
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                },
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=? OR "
                        + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                new String[] {
                        number, pNum
                }, null);
        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(0);
            cursor.close();
            return name;
        } else {
            cursor.close();
            return number;
        }
    }

    /**
     * Returns -1, not 0, before any successful contact load; loops that use this bound simply do
     * not run then.
     */
    public synchronized int getContactSize() {
        if (contactList != null && hasContact) {
            return contactList.size();
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 until addPersonState has run since the last clear, even if stateList already
     * holds entries loaded from the database.
     */
    public int getStateSize() {
        if (stateList != null && hasState) {
            return stateList.size();
        } else {
            return -1;
        }
    }

    /**
     * Changes only the in-memory objects; nothing is written to ContactDataBase.
     */
    public void setAllStateToOffline() {
        if (stateList == null || stateList.size() <= 0) {
            return;
        }
        int size = stateList.size();
        for (int i = 0; i < size; i++) {
            stateList.get(i).setState("Offline");
        }
    }

    /**
     * Direct index into the cache; the index must be below getContactSize.
     */
    public synchronized Person getContact(int index) {
        return contactList.get(index);
    }

    /**
     * Searches provider phone rows under both the prefixed and unprefixed forms, takes the first
     * row's contact id, and returns the cached Person for it, or null.
     */
    public synchronized Person getContactByNumber(String number) {
        String pNum = null;
        if (!number.startsWith("+86")) {
            pNum = "+86" + number;
        } else {
            pNum = number.substring(3);
        }
        Person resultContact = null;
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                },
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=? OR "
                        + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                new String[] {
                        number, pNum
                }, null);

        if (cursor != null && cursor.moveToFirst()) {
            String id = cursor.getString(0);
            resultContact = getContactById(id);
        }
        if (cursor != null) {
            cursor.close();
        }
        return resultContact;
    }

    /**
     * Linear scan of the cache; returns null when the id is absent.
     */
    public synchronized Person getContactById(String id) {
        int size = contactList.size();
        for (int i = 0; i < size; i++) {
            String _id = contactList.get(i).getId();
            if (_id.equals(id)) {
                return contactList.get(i);
            }
        }
        return null;
    }

    /**
     * Builds the presence sync request from allPhoneList, so it needs a prior number load, and
     * returns null when no IMS user name is configured. Each number gets the "+86" prefix if
     * missing and is kept only if it starts with "+86" and a digit. lookingAt allows trailing
     * characters, so "138-0" becomes "+86138-0" and is included whole. If encryption throws, the
     * trace is printed and the plain XML is returned.
     */
    public String getContactStringToGetState(int number, String type) {
        String sipNumber =
                RcsSettings.getInstance().getUserProfileImsUserName();
        String domain  = RcsSettings.getInstance().getUserProfileImsDomain();
        if (sipNumber == null || sipNumber.equals("")) {
            return null;
        }

        StringBuffer str = new StringBuffer();
        int size = allPhoneList.size();

        str.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        str.append("<syncContactStatuesReq LocalNum=\"" + Utils.addV(sipNumber)
                + "\" ContactNum=\"" + size + "\" UEtype=\"" + Build.MODEL
                + "\" Seq=\"" + number + "\" EditType=\"" + type + "\">");
        Pattern compile = Pattern.compile("\\+86[0-9]+", Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < size; i++) {
            String _number = allPhoneList.get(i);
            if (_number == null || _number.equals("")) {
                continue;
            }
            if (!_number.startsWith("+86")) {
                _number = "+86" + _number;
            }
            Matcher matcher = compile.matcher(_number);
            if (matcher.lookingAt()) {
                str.append("<Item PhoneNum=\"sip:" + Utils.addV(_number)
                        + "@" + domain + "\">0</Item>");
            }
        }
        str.append("</syncContactStatuesReq>");
        String strString = str.toString();
        try {
            strString = MyBase64.encodeToString(AES.encrypt(strString));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strString;
    }

    /**
     * Emits one item per number per group of each cached contact. For example, a contact with two
     * numbers in groups "A_B" yields four items. Contacts without numbers are skipped, and a
     * contact with no group gets a single "" group. Spaces and hyphens are removed from numbers.
     * ContactNum starts as the "/size/" placeholder and is replaced with the real item count once
     * the loop ends.
     */
    public String getContactStringToBackup() {
        String sipNumber =
                RcsSettings.getInstance().getUserProfileImsUserName();
        StringBuffer str = new StringBuffer();
        int size = getContactSize();
        str.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        str.append("<contactbackupreq LocalNum=\"" + Utils.addV(sipNumber)
                + "\" ContactNum=\"/size/\">");
        int sum = 0;
        for (int i = 0; i < size; i++) {
            Person _contact = contactList.get(i);
            String name = _contact.getName();
            name = StringUtils.encodeStr(name);
            String id = _contact.getId();
            String groupName = getGroupNameByContactId(id);
            String[] groupNameArray;
            if (groupName != null && !groupName.equals("")) {
                groupName = StringUtils.encodeStr(groupName);
                groupNameArray = groupName.split("_");
            } else {
                groupNameArray = new String[] {
                    ""
                };
            }

            ArrayList<String> phoneList = getPhoneListByContactId(_contact.getId());
            if (phoneList == null || phoneList.size() <= 0) {
                continue;
            }
            int phoneSize = phoneList.size();
            for (int j = 0; j < phoneSize; j++) {
                String number = phoneList.get(j);
                number = number.replaceAll(" ", "");
                number = number.replaceAll("-", "");
                int l = groupNameArray.length;
                for (int t = 0; t < l; t++) {
                    str.append(getBackupItem(number, name, groupNameArray[t]));
                    sum++;
                }
            }
        }

        str.append("</contactbackupreq>");
        String srcString = str.toString();
        srcString = srcString.replace("/size/", sum + "");

        try {
            srcString = MyBase64.encodeToString(AES.encrypt(srcString));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srcString;
    }

    /**
     * Appends the three values as given. The name and group arrive already passed through
     * StringUtils.encodeStr, while the number does not.
     */
    private String getBackupItem(String number, String name, String groupName) {

        StringBuffer str = new StringBuffer();
        str.append("<item>");
        str.append("<PN>");
        str.append(number);
        str.append("</PN>");
        str.append("<NN>");
        str.append(name);
        str.append("</NN>");
        str.append("<PG>");
        str.append(groupName);
        str.append("</PG>");
        str.append("</item>");
        return str.toString();
    }

    /**
     * Replaces the in-memory state list with whatever ContactDataBase holds, dropping any states
     * not persisted there.
     */
    public synchronized void refreshAllContactFromDB() {
    	stateList = new ArrayList<PersonState>();
        stateList = ContactDataBase.getInstance().getStateList();
    }

    /**
     * Persistence is delegated entirely to ContactDataBase.addOrUpdateState.
     */
    public synchronized void saveStateToDB(PersonState personState) {

        ContactDataBase.getInstance().addOrUpdateState(personState);
    }

    /**
     * Clears memory and calls ContactDataBase.deleteAllContact, which acts on the local database,
     * not on the Android contacts provider.
     */
    public synchronized void clearStateDB() {
        stateList = new ArrayList<PersonState>();
        hasState = false;
        ContactDataBase.getInstance().deleteAllContact();
    }

    public synchronized void clearState() {
        stateList = new ArrayList<PersonState>();
        hasState = false;
    }

    /**
     * Restores a backup: every provider contact is deleted first, then entries are added one by
     * one. After each entry a message is sent with what=3, arg1 the index and arg2 the total, so
     * for 10 entries arg1 runs 0 to 9 with arg2 10. The loop stops early once
     * ContactBackup.isOnPause is set, and the count of successful adds is returned.
     */
    public synchronized int recoveryContact(ArrayList<RecoveryContact> contactList,
            Handler handler) {

        // The wipe happens before any entry is added, so an early stop leaves only the entries
        // restored so far.
        deleteAllContact();
        int successCount = 0;
        int size = contactList.size();
        for (int i = 0; i < size; i++) {
            if (ContactBackup.isOnPause) {
                break;
            }
            RecoveryContact contact = contactList.get(i);
            if (addNewContact(contact)) {
                successCount++;
            }

            Message messgae = handler.obtainMessage(3,
                    i, size);
            handler.sendMessage(messgae);
        }

        return successCount;
    }

    /**
     * Deletes all contacts, raw contacts, groups and data rows the resolver allows. The in-memory
     * caches are not touched, so a reload is needed afterwards.
     */
    public void deleteAllContact() {

        context.getContentResolver().delete(Contacts.CONTENT_URI, null, null);
        context.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);
        context.getContentResolver().delete(Groups.CONTENT_URI, null, null);
        context.getContentResolver().delete(Data.CONTENT_URI, null, null);
    }

    /**
     * Deletes the raw contact by id, then removes that id from contactList and phoneMap. Each of
     * its numbers is removed from allPhoneList; remove(Object) drops only the first equal entry,
     * so one copy goes even when another contact shares the number.
     */
    public void deleteContact(String id) {

        context.getContentResolver().delete(RawContacts.CONTENT_URI,
                RawContacts._ID + "=?",
                new String[] {
                    id
                });

        int size = contactList.size();
        for (int i = 0; i < size; i++) {
            String _id = contactList.get(i).getId();
            if (_id.equals(id)) {
                contactList.remove(i);
                break;
            }
        }
        ArrayList<String> phoneList = phoneMap.get(id);
        if (phoneList != null && phoneList.size() > 0) {
            size = phoneList.size();
            for (int i = 0; i < size; i++) {
                allPhoneList.remove(phoneList.get(i));
            }
        }
        phoneMap.remove(id);
    }

    /**
     * Deletes phone rows equal to the number for the contact. When the id has no phoneMap entry,
     * getPhoneListByContactId returns a throwaway list, so only allPhoneList is actually changed.
     */
    public void deleteNumber(String id, String number) {

        context.getContentResolver().delete(Data.CONTENT_URI,
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + Phone.NUMBER + "=?",
                new String[] {
                    id, Phone.CONTENT_ITEM_TYPE, number
                });
        ArrayList<String> phoneList = getPhoneListByContactId(id);
        phoneList.remove(number);
        allPhoneList.remove(number);
    }

    /**
     * Inserts an empty raw contact, then a given-name row if the name is non-empty and a mobile
     * phone row if the number is non-empty. It returns the raw contact id, or 0 on any exception,
     * in which case rows inserted before the failure remain. The caches are not updated.
     */
    public long insertContactToDB(String number, String name) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            Uri uri =
                    contentResolver.insert(RawContacts.CONTENT_URI, values);
            // 利用uri得到插入联系人的ID
            long rawContactId = ContentUris.parseId(uri);
            if (!name.equals("")) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                values.put(StructuredName.GIVEN_NAME, name);
                uri = contentResolver.insert(Data.CONTENT_URI, values);
            }
            if (!number.equals("")) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, number);
                values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                uri = contentResolver.insert(Data.CONTENT_URI, values);
            }
            return rawContactId;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Inserts an empty group row and then sets its title with an update on the new id. Returns 0
     * for an empty name or on any exception.
     */
    private long insertGroupToDB(String gname) {
        long groupId = 0;
        try {
            if (gname.equals("")) {
                return 0;
            }
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            Uri uri = resolver.insert(Groups.CONTENT_URI, values);
            groupId = ContentUris.parseId(uri);
            values.clear();
            values.put(Groups.TITLE, gname);
            resolver.update(Groups.CONTENT_URI, values, Groups._ID
                    + "=?", new String[] {
                groupId + ""
            });
        } catch (Exception e) {
            e.printStackTrace();
            groupId = 0;
        }
        return groupId;
    }

    /**
     * Returns the row id of the first group whose title equals gname exactly, or 0 when none
     * matches or the query throws.
     */
    private long ifGroupExist(String gname) {
        long groupId = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Groups.CONTENT_URI;
            Cursor cursor =
                    resolver.query(uri, new String[] {
                            Groups._ID
                    }, Groups.TITLE
                            + "=?",
                            new String[] {
                                gname
                            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                groupId = cursor.getLong(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupId;
    }

    /**
     * Returns the translated title, or null when no group has that id.
     */
    private String getGroupNameByIdFromDB(String groupId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Groups.CONTENT_URI;
        Cursor cursor =
                resolver.query(uri, new String[] {
                    Groups.TITLE
                }, Groups._ID
                        + "=?",
                        new String[] {
                            groupId
                        }, null);
        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(0);
            name = transtaleGroup(name);
            cursor.close();
            return name;
        } else {
            cursor.close();
        }
        return null;
    }

    /**
     * Deletes the group row and then every membership row pointing at it. Returns true unless an
     * exception is thrown, even when nothing was deleted.
     */
    private boolean deleteGroupFromDB(String id) {
        try {
            LogHelper.trace("delete group id=" + id);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Groups.CONTENT_URI;
            int count = resolver.delete(uri, Groups._ID + "=?", new String[] {
                id
            });
            LogHelper.trace("delete count = " + count);
            count = resolver.delete(
                    Data.CONTENT_URI,
                    ContactsContract.Data.MIMETYPE
                            + "='vnd.android.cursor.item/group_membership' AND "
                            + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                            + "=?",
                    new String[] {
                        id
                    });
            LogHelper.trace("delete count = " + count);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Updates only the title; memberships are unchanged, and an unknown id changes nothing.
     */
    private void editGroup(String id, String name) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Groups.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, name);
        resolver.update(uri, values, Groups._ID + "=?", new String[] {
            id
        });

    }

    /**
     * Checks for an existing membership row first, so repeated calls never add a second membership
     * for the same pair.
     */
    public void addContactToGroup(long raw_contact_id, long group_row_id) {
        boolean ifExist = ifExistContactInGroup(raw_contact_id, group_row_id);
        if (!ifExist) {
            ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, raw_contact_id);
            values.put(GroupMembership.GROUP_ROW_ID, group_row_id);
            values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            context.getContentResolver().insert(
                    ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /**
     * Returns the number of membership rows deleted: 0 when the contact was not in the group.
     */
    public int removeContactFromGroup(String raw_contact_id, String group_row_id) {
        return context.getContentResolver().delete(
                ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.MIMETYPE
                        + "='vnd.android.cursor.item/group_membership' AND "
                        + GroupMembership.RAW_CONTACT_ID + "=? AND "
                        + GroupMembership.GROUP_ROW_ID + "=?",
                new String[] {
                        raw_contact_id, group_row_id
                });
    }

    /**
     * Any membership data row for the pair counts; the projected display name is not read.
     */
    private boolean ifExistContactInGroup(long raw_contact_id,
            long group_row_id) {
        String where =
                ContactsContract.Data.MIMETYPE + " = '"
                        + GroupMembership.CONTENT_ITEM_TYPE + "' AND "
                        + GroupMembership.GROUP_ROW_ID + " = '" + group_row_id
                        + "' AND " + GroupMembership.RAW_CONTACT_ID
                        + " = '" + raw_contact_id + "'";
        Cursor markCursor =
                context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[] {
                                Data.DISPLAY_NAME
                        }, where, null, null);
        if (markCursor.moveToFirst()) {
            markCursor.close();
            return true;
        }
        markCursor.close();
        return false;
    }

    public boolean deleteGroup(String id) {
        boolean result = deleteGroupFromDB(id);
        return result;
    }
    
	/**
	 * Removes every group membership of the raw contact and returns how many rows were deleted.
	 */
	public int clearContactGroup(String id) {
        return context.getContentResolver().delete(
                ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.MIMETYPE
                        + "='vnd.android.cursor.item/group_membership' AND "
                        + GroupMembership.RAW_CONTACT_ID + "=?",
                new String[] {
                    id
                });
    }

    /**
     * Walks the raw contact's note rows until it finds a non-empty one. With several rows the
     * first non-empty note wins; otherwise the last value read is returned, and "" when there are
     * no rows.
     */
    public String getContactNotes(String id) {
        Cursor notesCursor = null;
        String notes = "";
        try {
            notesCursor =
                    context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            new String[] {
                                Note.NOTE
                            }, Note.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE
                                    + "='" + Note.CONTENT_ITEM_TYPE + "'",
                            new String[] {
                                id
                            }, null);

            if (notesCursor != null && notesCursor.moveToFirst()) {
                do {
                    notes = notesCursor.getString(0);
                } while (notesCursor.moveToNext() && notes.equals(""));
            }
        } finally {
            if (notesCursor != null) {
                notesCursor.close();
            }
        }
        return notes;
    }

    /**
     * Sets the given name and blanks the family name on the raw contact's structured-name rows. If
     * the contact has no such row, nothing is inserted and the logged count is 0.
     */
    public void updateContactName(String id, String name) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentValues c = new ContentValues();
        c.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                name);
        c.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
        int rr =
                resolver.update(uri, c, Note.RAW_CONTACT_ID + "=? AND "
                        + Data.MIMETYPE + "='"
                        + StructuredName.CONTENT_ITEM_TYPE + "'",
                        new String[] {
                            id
                        });
        LogHelper.trace("update name : " + rr);
    }

    /**
     * Inserts a note row when getContactNotes finds no note or an empty one; otherwise updates
     * every note row of the raw contact.
     */
    public void updateContactRemark(String id, String remark) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentValues c = new ContentValues();
        String oldRemark = getContactNotes(id);
        if (oldRemark == null || oldRemark.equals("")) {
            c.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            c.put(Note.RAW_CONTACT_ID, id);
            c.put(Note.NOTE, remark);
            resolver.insert(uri, c);
            LogHelper.trace("insert remark");
        } else {
            c.put(ContactsContract.CommonDataKinds.Note.NOTE, remark);
            int rr =
                    resolver.update(uri, c, Note.RAW_CONTACT_ID + "=? AND "
                            + Data.MIMETYPE + "='" + Note.CONTENT_ITEM_TYPE
                            + "'",
                            new String[] {
                                id
                            });
            LogHelper.trace("update remark : " + rr);
        }
    }

    /**
     * With id 0, the contact is found by exact display name or created. With a non-zero id, its
     * numbers and group memberships are cleared and its name rewritten first. Numbers, groups and
     * the remark are then added to whatever id results, with a null remark stored as "". Group ids
     * are parsed with Long.parseLong, so a non-numeric entry throws out of the method midway.
     */
    public boolean addNewContact(long id, String name,
            ArrayList<String> numberList, ArrayList<String> groupId, String remark) {
        LogHelper.trace("id="+id+",name="+name+",phone size="+numberList.size()+",group size="+groupId.size()+",remark="+remark);
        boolean isAdd = true;
        if (id == 0) {
            id = getContactId(name);
        } else {
            clearContactNumber(id);
            clearContactGroup(id+"");
            updateContactName(id+"", name);
        }
        if (id != 0) {
            int size = numberList.size();
            for (int i = 0; i < size; i++) {
                addNewPhoneToContact(id+"", numberList.get(i));
            }
            size = groupId.size();
            for (int i = 0; i < size; i++) {
            	long _id = Long.parseLong(groupId.get(i));
            	LogHelper.trace("add "+name+" to "+_id);
                addContactToGroup(id, _id);
            }
            if (remark == null) {
                remark = "";
            }
            LogHelper.trace("id="+id+",remark="+remark);
            updateContactRemark(id+"", remark);
            return isAdd;
        } else {
            return false;
        }
    }

    /**
     * Removes every phone data row of the raw contact, leaving its other data rows in place.
     */
    private void clearContactNumber(long id) {
    	context.getContentResolver().delete(
                ContactsContract.Data.CONTENT_URI,
                "raw_contact_id"
                        + "=? AND mimetype = 'vnd.android.cursor.item/phone_v2'",
                new String[] {
                    id+""
                });
	}

	/**
	 * Used only by recoveryContact. It creates a new raw contact, adds each number, then puts the
	 * contact in each named group, reusing a group with the same title or creating one. Blank
	 * group names are skipped, and false is returned only when the contact itself could not be
	 * created.
	 */
	private boolean addNewContact(RecoveryContact contact) {
        boolean isAdd = true;
        long id = createContact(contact.getName());
        if (id != 0) {
            ArrayList<String> phoneList = contact.getNumber();
            int size = phoneList.size();
            for (int i = 0; i < size; i++) {
                addNewPhoneToContact(id+"", phoneList.get(i));
            }
            ArrayList<String> groupNameList = contact.getGroupName();
            size = groupNameList.size();
            for (int i = 0; i < size; i++) {
                String name = groupNameList.get(i);
                if (name == null || name.trim().equals("")) {
                    continue;
                }
                long rowId = ifGroupExist(groupNameList.get(i));
                if (rowId == 0) {
                    rowId = insertGroupToDB(groupNameList.get(i));
                }
                addContactToGroup(id, rowId);
            }
            return isAdd;
        } else {
            return false;
        }
    }

    /**
     * Same steps as insertContactToDB without the phone row: an empty raw contact plus a
     * given-name row, always written even for an empty name. Returns 0 on any exception.
     */
    private long createContact(String name) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            Uri rawContactUri =
                    contentResolver.insert(RawContacts.CONTENT_URI, values);
            long rawContactId = ContentUris.parseId(rawContactUri);
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.GIVEN_NAME, name);
            rawContactUri =
                    contentResolver.insert(Data.CONTENT_URI, values);
            return rawContactId;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * A null name is treated as "". The first contact whose display name matches exactly is
     * reused; otherwise a raw contact with that given name is created, giving 0 if creation
     * throws. The returned id is then used as a raw contact id by addNewContact.
     */
    private long getContactId(String name) {
    	if (name == null) {
    		name = "";
    	}
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Contacts.CONTENT_URI;
        Cursor c = context.getContentResolver().query(uri, new String[] {Contacts._ID}, 
        		Contacts.DISPLAY_NAME + "=?", new String[] {name}, null);
        if (c != null && c.moveToFirst()) {
    		long id = c.getLong(0);
    		c.close();
    		return id;
    	} else {
    		c.close();
            try {
                ContentValues values = new ContentValues();
                Uri rawContactUri =
                        contentResolver.insert(RawContacts.CONTENT_URI, values);
                long rawContactId = ContentUris.parseId(rawContactUri);
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                values.put(StructuredName.GIVEN_NAME, name);
                rawContactUri =
                        contentResolver.insert(Data.CONTENT_URI, values);
                return rawContactId;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
    	}
    }
    
    /**
     * Ignores "". Spaces and hyphens are stripped, so "138 0-1" is stored as "13801". The row is
     * inserted as a mobile number and appended to phoneMap under the given id and to allPhoneList,
     * which must already exist, so a prior number load is required.
     */
    public void addNewPhoneToContact(String id, String number) {
        if (number.equals("")) {
        	return;
        }
        number = number.replaceAll(" ", "");
        number = number.replaceAll("-", "");
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.clear();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        contentResolver.insert(Data.CONTENT_URI, values);
        ArrayList<String> numList = phoneMap.get(id);
        if (numList == null) {
            numList = new ArrayList<String>();
            phoneMap.put(id, numList);
        }
        numList.add(number);
        allPhoneList.add(number);
    }

    /**
     * Returns false when a group with the same title already exists or the insert fails, and true
     * only when a new group was created.
     */
    public boolean addNewGroup(String groupName) {
        boolean result = true;
        long rowId = ifGroupExist(groupName);
        if (rowId == 0) {
            rowId = insertGroupToDB(groupName);
            if (rowId == 0) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public void editGroupName(String groupId, String newText) {
        editGroup(groupId, newText);
    }

    // ==================notify==========================================
    public void onSubscriptionEvent(String data) {
        // Handles a presence notification. The XML is parsed into a PersonState, and any cached
        // state for the same number is removed along with its null-photo mark. The photo is
        // dropped too when the etag changed. The new state goes in at index 0 and is persisted,
        // and a REFRESH_CONTACT_LIST broadcast is sent. A parse failure or a missing number
        // returns without changing anything.
        PersonState personState = new PersonState();
        try {

            SubNotifyHandler handler = new SubNotifyHandler();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                // Turns off resolution of external general and parameter entities in the incoming
                // XML. Parsers that reject these features throw, which is caught, and parsing goes
                // ahead without them.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // parser does not support these features
            }
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource(new StringReader(data));
            xr.parse(inputSource);
            personState = (PersonState) handler.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String number = personState.getNumber();
        if (number == null || number.equals("")) {
            return;
        }
        PersonState ps = getPersonStateByNumber(number);
        if (ps != null) {
            removePersonState(number);
            PhotoManager.getInstance().removeContactFromNullList(number);
            String oldEtag = ps.getEtag();
            String newEtag = personState.getEtag();
            // The cached photo is removed only when the new etag is non-empty and differs from the
            // old one; an empty new etag keeps the old photo.
            if (!newEtag.equals("")) {
                if (!oldEtag.equals(newEtag)) {
                    PhotoManager.getInstance().removeContactPhoto(number);
                }
            }
        }
        String state = personState.getState();
        LogHelper.trace("notify:" + number + ",state=" + state);
        // Insertion at 0 also writes the state to ContactDataBase through addPersonState.
        addPersonState(personState, 0);

        Intent intent = new Intent(
        		"com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST");
        context.sendBroadcast(intent);
    }
    
    /**
     * Parses the number from the offline notification and marks its cached state "offline" in
     * memory only; nothing is persisted. The refresh broadcast is sent even when the number has no
     * cached state. A parse failure returns before any change.
     */
    public void OnOfflineNotify(String data) {
    	String number = "";
        try {
        	OfflineNotifyHandler handler = new OfflineNotifyHandler();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // parser does not support these features
            }
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource(new StringReader(data));
            xr.parse(inputSource);
            number = (String) handler.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        updatePersonState(number, "offline");
    	Intent intent = new Intent(
    			"com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST");
        context.sendBroadcast(intent);
    }
    
    /**
     * Unregisters through MainApplication and then opens OtherPlaceLoginDialog.
     * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context rather
     * than an activity.
     */
    public void onOtherPlaceLogin() {
    	LogHelper.trace("onOtherPlaceLogin");
    	MainApplication.unregister();
    	Intent startPresence = new Intent(MainApplication.getContext(),
                OtherPlaceLoginDialog.class);
    	startPresence.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startPresence.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	MainApplication.getContext().startActivity(startPresence);
    }

    /**
     * Does nothing when no cached state exists for the number. The change is not written to
     * ContactDataBase.
     */
    public void updatePersonState(String number, String state) {
        LogHelper.trace("update:" + number + ",state=" + state);
        PersonState ps = getPersonStateByNumber(number);
        if (ps != null) {
            ps.setState(state);
        }
    }

    /**
     * Concatenates every provider number with no separator, so "123" and "456" give "123456". The
     * result can therefore only be compared as a whole, not split back into numbers.
     */
    public String getAllNumberString() {
        String ret = "";
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        Cursor c = context.getContentResolver().query(uri, new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER
        }, null, null, SORT_KEY);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String number = c.getString(0);
                ret += number;
                c.moveToNext();
            }
        }
        c.close();
        return ret;
    }

    /**
     * Rebuilds phoneMap and allPhoneList from scratch, keyed by each phone row's CONTACT_ID, and
     * skips empty numbers. Both collections are replaced before the query, so a query returning no
     * rows leaves them empty.
     */
    private void loadAllNumberFromDB() {
    	allPhoneList = new ArrayList<String>();
        phoneMap = new HashMap<String, ArrayList<String>>();

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String orderBy = SORT_KEY;
        Cursor	c = context.getContentResolver().query(
                 uri, new String[] {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                }, null, null, orderBy);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String number = c.getString(1);
                if (TextUtils.isEmpty(number)) {
                    c.moveToNext();
                    continue;
                }
                String id = c.getString(0);
                ArrayList<String> numList = phoneMap.get(id);
                if (numList == null) {
                    numList = new ArrayList<String>();
                    phoneMap.put(id, numList);
                }
                numList.add(number);
                allPhoneList.add(number);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
    }

	/**
	 * Returns the live cached list when present, so changes made through it affect phoneMap. When
	 * the id is unknown a new empty list is returned, and changes to it are lost.
	 */
	public ArrayList<String> getPhoneListByContactId(String contactId) {
		return phoneMap.get(contactId) != null ? phoneMap.get(contactId) : new ArrayList<String>();
	}
    
    /**
     * Walks stateList in order and returns the first state number held by the contact in either
     * form, always in its "+86" form. For example, cached "12345" with state "+8612345" returns
     * "+8612345". Without such a match it returns the first cached number, and null when the
     * contact has none.
     */
    public synchronized String getNormalPhoneByContactId(String contactId) {
    	String number = null;
    	ArrayList<String> phoneList = phoneMap.get(contactId);
    	if (phoneList != null && phoneList.size() > 0) {
    		if (stateList.size() > 0) {
    			int size = stateList.size();  
    			for (int i = 0; i < size; i++) {
    				String phone = stateList.get(i).getNumber();
    				String fullPhone = phone;
    				if (phone.startsWith("+86")) {
    					phone = phone.substring(3);
    				} else {
    					fullPhone = "+86" + phone;
    				}
    				if (phoneList.contains(phone) || phoneList.contains(fullPhone)) {
    					return fullPhone;
    				}
    			}
    		}
    		number = phoneList.get(0);
    	}
    	return number;
    }

    /**
     * Count of non-empty provider numbers at the last check; -1 means no baseline has been taken
     * yet.
     */
    private int lastCount = -1;
    /**
     * Counts non-empty numbers in the provider. The first call only records the baseline and
     * returns false. Later calls return true when the count differs, and update the baseline at
     * the same time. For example, with a baseline of 5 and 6 numbers now, the call returns true;
     * the next call also sees 6 and returns false. Changes that keep the count equal are not
     * detected.
     */
    public boolean isContactChange() {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String orderBy = SORT_KEY;
		
		Cursor	c = context.getContentResolver().query(
				         uri, new String[] {
				                ContactsContract.CommonDataKinds.Phone.NUMBER
				        }, null, null, orderBy);
	    int count = 0;
	    if (c != null && c.moveToFirst()) {
	        while (!c.isAfterLast()) {
	        	String number = c.getString(0);
	        	if (TextUtils.isEmpty(number)) {
	        		c.moveToNext();
	        		continue;
	        	}
	            count++;
	            c.moveToNext();
	        }
	    }
	    if (c != null) {
	        c.close();
	    }
	    LogHelper.trace("count="+count+",lastCount="+lastCount);
	    if (count != lastCount) {
		   	if (lastCount == -1) {
		   		lastCount = count;
		   		if (c != null) {
		   			c.close();
		   		}
		   		return false;
		   	} else {
		   	    lastCount = count;
		   		if (c != null) {
		   			c.close();
		   		}
		   		return true;
		   	}
	    }
	    if (c != null) {
	        c.close();
	    }
	    return false;
    }
    
    /**
     * Records the current count as the baseline without reporting a change, so the next
     * isContactChange compares against it instead of returning false.
     */
    public void initContactCount() {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String orderBy = SORT_KEY;
		
		Cursor	c = context.getContentResolver().query(
				         uri, new String[] {
				                ContactsContract.CommonDataKinds.Phone.NUMBER
				        }, null, null, orderBy);
	    int count = 0;
	    if (c != null && c.moveToFirst()) {
	        while (!c.isAfterLast()) {
	        	String number = c.getString(0);
	        	if (TextUtils.isEmpty(number)) {
	        		c.moveToNext();
	        		continue;
	        	}
	            count++;
	            c.moveToNext();
	        }
	    }
	    if (c != null) {
	        c.close();
	    }
	    lastCount = count;
    }
    
    /**
     * Returns 0 before any number load, when allPhoneList is still null.
     */
    public int getAllNumberCount() {
    	return allPhoneList != null ? allPhoneList.size() : 0;
    }
}
