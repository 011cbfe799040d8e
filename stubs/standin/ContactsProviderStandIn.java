package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the system contacts provider (ContactsContract, authority "com.android.contacts"),
 * which Robolectric lacks. Covers what the app reads and writes: Contacts, RawContacts, Data (with
 * the Phone, StructuredName, GroupMembership, Note and Photo rows), Groups and a contact's photo.
 * Every raw contact is its own contact (no aggregation), so a contact _id equals its raw contact
 * _id. display_name comes from the StructuredName row; sort_key is built from it as in a Chinese
 * locale: each Hanzi becomes "PINYIN 字" (e.g. "张三" gives "ZHANG 张 SAN 三"), other text is kept.
 * Contacts and groups are local (no account), so deleting removes the rows at once.
 */
public class ContactsProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";

    private static final String PHONE_WHERE = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'";

    private DbHelper helper;

    public ContactsProviderStandIn() {
    }

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    /**
     * Raw contacts carry the computed display_name and sort_key; the views give the joined
     * columns the app reads from Contacts and Data (contact_id, display_name, sort_key, photo_id,
     * has_phone_number).
     */
    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " display_name TEXT, sort_key TEXT COLLATE NOCASE)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY"
                    + " AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT");
            for (int i = 1; i <= 14; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            data.append(", data15 BLOB)");
            db.execSQL(data.toString());
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id,"
                    + " r.display_name AS display_name, r.sort_key AS sort_key,"
                    + " (SELECT MIN(p._id) FROM data p WHERE p.raw_contact_id = r._id"
                    + " AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "'"
                    + " AND p.data15 IS NOT NULL) AS photo_id,"
                    + " EXISTS (SELECT 1 FROM data n WHERE n.raw_contact_id = r._id"
                    + " AND n.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"
                    + " AND n.data1 IS NOT NULL AND n.data1 != '') AS has_phone_number"
                    + " FROM raw_contacts r");
            db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id,"
                    + " c.display_name AS display_name, c.sort_key AS sort_key,"
                    + " c.photo_id AS photo_id, c.has_phone_number AS has_phone_number"
                    + " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * What a URI names: the table or view, the extra condition it adds, and whether it may only
     * be read (a contact's photo).
     */
    private static class Target {
        String table;
        String where;
        boolean readOnly;

        Target(String table, String where) {
            this.table = table;
            this.where = where;
        }
    }

    /**
     * contacts[/#[/photo]], raw_contacts[/#], data[/#], data/phones[/#], groups[/#].
     */
    private Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        int n = seg.size();
        if (n == 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String first = seg.get(0);
        if (first.equals("contacts")) {
            if (n == 1) {
                return new Target("view_contacts", null);
            } else if (n == 2) {
                return new Target("view_contacts", "_id=" + Long.parseLong(seg.get(1)));
            } else if (n == 3 && seg.get(2).equals(Contacts.Photo.CONTENT_DIRECTORY)) {
                long id = Long.parseLong(seg.get(1));
                Target photo = new Target("view_data", "contact_id=" + id + " AND _id=photo_id");
                photo.readOnly = true;
                return photo;
            }
        } else if (first.equals("raw_contacts")) {
            if (n == 1) {
                return new Target("raw_contacts", null);
            } else if (n == 2) {
                return new Target("raw_contacts", "_id=" + Long.parseLong(seg.get(1)));
            }
        } else if (first.equals("data")) {
            if (n == 1) {
                return new Target("view_data", null);
            } else if (n == 2 && seg.get(1).equals("phones")) {
                return new Target("view_data", PHONE_WHERE);
            } else if (n == 2) {
                return new Target("view_data", "_id=" + Long.parseLong(seg.get(1)));
            } else if (n == 3 && seg.get(1).equals("phones")) {
                return new Target("view_data",
                        PHONE_WHERE + " AND _id=" + Long.parseLong(seg.get(2)));
            }
        } else if (first.equals("groups")) {
            if (n == 1) {
                return new Target("groups", null);
            } else if (n == 2) {
                return new Target("groups", "_id=" + Long.parseLong(seg.get(1)));
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * The selection goes into "WHERE (...)" as the system provider puts it, so a selection that
     * closes the bracket and adds GROUP BY (as Utils.getGroupList does) keeps working.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t.table);
        if (t.where != null) {
            qb.appendWhere(t.where);
        }
        return qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null,
                null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        if (t.table.equals("raw_contacts") && t.where == null) {
            id = db.insert("raw_contacts", "display_name", v);
        } else if (t.table.equals("groups") && t.where == null) {
            id = db.insert("groups", "title", v);
        } else if (t.table.equals("view_data") && t.where == null) {
            fillStructuredName(v, v);
            id = db.insert("data", null, v);
            if (id > 0) {
                refreshName(db, v.getAsLong("raw_contact_id"));
            }
        } else {
            throw new UnsupportedOperationException("insert " + uri);
        }
        return id > 0 ? ContentUris.withAppendedId(uri, id) : null;
    }

    /**
     * Data rows are updated one by one so that a StructuredName row whose parts change gets its
     * display name (data1) rebuilt, and its contact's display_name and sort_key with it.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (t.table.equals("groups")) {
            return db.update("groups", values, where(t.where, selection), selectionArgs);
        } else if (t.table.equals("view_data") && !t.readOnly) {
            List<Long> ids = selectIds(db, t, selection, selectionArgs, "_id");
            Set<Long> rawIds = new HashSet<Long>();
            for (Long id : ids) {
                String[] arg = new String[] { String.valueOf(id) };
                db.update("data", values, "_id=?", arg);
                Cursor c = db.query("data", null, "_id=?", arg, null, null, null);
                if (c.moveToFirst()) {
                    rawIds.add(c.getLong(c.getColumnIndexOrThrow("raw_contact_id")));
                    if (!values.containsKey(StructuredName.DISPLAY_NAME)
                            && (values.containsKey(StructuredName.GIVEN_NAME)
                                    || values.containsKey(StructuredName.FAMILY_NAME))) {
                        ContentValues row = new ContentValues();
                        row.put(StructuredName.GIVEN_NAME,
                                c.getString(c.getColumnIndexOrThrow(StructuredName.GIVEN_NAME)));
                        row.put(StructuredName.FAMILY_NAME,
                                c.getString(c.getColumnIndexOrThrow(StructuredName.FAMILY_NAME)));
                        row.put("mimetype", c.getString(c.getColumnIndexOrThrow("mimetype")));
                        ContentValues name = new ContentValues();
                        fillStructuredName(row, name);
                        if (name.size() > 0) {
                            db.update("data", name, "_id=?", arg);
                        }
                    }
                }
                c.close();
            }
            for (Long rawId : rawIds) {
                refreshName(db, rawId);
            }
            return ids.size();
        }
        throw new UnsupportedOperationException("update " + uri);
    }

    /**
     * Deleting a contact or raw contact removes its data rows too. Deleting a group leaves the
     * membership rows; the app deletes those itself.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (t.table.equals("groups")) {
            return db.delete("groups", where(t.where, selection), selectionArgs);
        } else if (t.table.equals("view_contacts") || t.table.equals("raw_contacts")) {
            List<Long> ids = selectIds(db, t, selection, selectionArgs, "_id");
            for (Long id : ids) {
                String[] arg = new String[] { String.valueOf(id) };
                db.delete("data", "raw_contact_id=?", arg);
                db.delete("raw_contacts", "_id=?", arg);
            }
            return ids.size();
        } else if (t.table.equals("view_data") && !t.readOnly) {
            List<Long> ids = selectIds(db, t, selection, selectionArgs, "_id");
            Set<Long> rawIds = new HashSet<Long>(
                    selectIds(db, t, selection, selectionArgs, "raw_contact_id"));
            for (Long id : ids) {
                db.delete("data", "_id=?", new String[] { String.valueOf(id) });
            }
            for (Long rawId : rawIds) {
                refreshName(db, rawId);
            }
            return ids.size();
        }
        throw new UnsupportedOperationException("delete " + uri);
    }

    private static String where(String uriWhere, String selection) {
        if (uriWhere == null) {
            return selection;
        }
        if (selection == null || selection.length() == 0) {
            return uriWhere;
        }
        return "(" + uriWhere + ") AND (" + selection + ")";
    }

    private List<Long> selectIds(SQLiteDatabase db, Target t, String selection,
            String[] selectionArgs, String column) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query(t.table, new String[] { column }, where(t.where, selection),
                selectionArgs, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    /**
     * For a StructuredName row given by its parts, puts the display name built from them into
     * {@code out} as data1: family name then given name without a space when either holds Hanzi,
     * else "given family".
     */
    private static void fillStructuredName(ContentValues row, ContentValues out) {
        if (!StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) {
            return;
        }
        if (row.containsKey(StructuredName.DISPLAY_NAME)
                || !(row.containsKey(StructuredName.GIVEN_NAME)
                        || row.containsKey(StructuredName.FAMILY_NAME))) {
            return;
        }
        String given = row.getAsString(StructuredName.GIVEN_NAME);
        String family = row.getAsString(StructuredName.FAMILY_NAME);
        given = given == null ? "" : given.trim();
        family = family == null ? "" : family.trim();
        String name;
        if (hasHanzi(given) || hasHanzi(family)) {
            name = family + given;
        } else {
            name = (given + " " + family).trim();
        }
        out.put(StructuredName.DISPLAY_NAME, name);
    }

    /**
     * Sets the raw contact's display_name from its first StructuredName row with a name, and the
     * sort_key from that name.
     */
    private static void refreshName(SQLiteDatabase db, Long rawContactId) {
        if (rawContactId == null) {
            return;
        }
        String[] arg = new String[] { String.valueOf(rawContactId) };
        String name = null;
        Cursor c = db.query("data", new String[] { "data1" }, "raw_contact_id=? AND mimetype='"
                + StructuredName.CONTENT_ITEM_TYPE + "' AND data1 IS NOT NULL AND data1 != ''",
                arg, null, null, "_id");
        if (c.moveToFirst()) {
            name = c.getString(0);
        }
        c.close();
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("sort_key", sortKey(name));
        db.update("raw_contacts", v, "_id=?", arg);
    }

    private static boolean hasHanzi(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.UnicodeScript.of(s.charAt(i)) == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }

    /**
     * "张三" gives "ZHANG 张 SAN 三", "Tom张" gives "Tom ZHANG 张", and a name without Hanzi is
     * its own sort key. A Hanzi without a reading is kept as it is.
     */
    static String sortKey(String name) {
        if (name == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder key = new StringBuilder();
        StringBuilder other = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            String[] readings = null;
            if (Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN) {
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
                } catch (Exception e) {
                    readings = null;
                }
            }
            if (readings == null || readings.length == 0) {
                other.append(ch);
                continue;
            }
            appendToken(key, other.toString().trim());
            other.setLength(0);
            appendToken(key, readings[0] + " " + ch);
        }
        appendToken(key, other.toString().trim());
        return key.toString();
    }

    private static void appendToken(StringBuilder key, String token) {
        if (token.length() == 0) {
            return;
        }
        if (key.length() > 0) {
            key.append(' ');
        }
        key.append(token);
    }
}
