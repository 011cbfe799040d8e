package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the system SMS provider (authority "sms"), which Robolectric lacks. One SQLite
 * table "sms" with _id, address, body, date, read and type (1 inbox). URIs: content://sms/[#]
 * for every message and content://sms/inbox[/#] for received ones. An insert notifies the new
 * message's URI, which reaches observers of content://sms/ that take descendants (as
 * LoginManager's does).
 */
public class SmsProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "sms";

    /** Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX */
    private static final int TYPE_INBOX = 1;

    private SQLiteOpenHelper helper;

    public SmsProviderStandIn() {
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " address TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0,"
                        + " type INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Returns the condition the URI adds, or "" for all messages.
     */
    private static String uriWhere(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String where = "";
        int i = 0;
        if (seg.size() > 0 && seg.get(0).equals("inbox")) {
            where = "type=" + TYPE_INBOX;
            i = 1;
        }
        if (seg.size() == i + 1) {
            String id = "_id=" + Long.parseLong(seg.get(i));
            where = where.length() == 0 ? id : where + " AND " + id;
        } else if (seg.size() > i + 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("sms");
        String w = uriWhere(uri);
        if (w.length() > 0) {
            qb.appendWhere(w);
        }
        return qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null,
                null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserting into content://sms/inbox files the message as received; date defaults to now.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String w = uriWhere(uri);
        if (w.contains("_id")) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (w.length() > 0) {
            v.put("type", TYPE_INBOX);
        }
        if (!v.containsKey("date")) {
            v.put("date", System.currentTimeMillis());
        }
        long id = helper.getWritableDatabase().insert("sms", "body", v);
        if (id <= 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }
}
