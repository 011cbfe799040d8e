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
 * Stand-in for the system call log provider (CallLog.Calls, authority "call_log"), which
 * Robolectric lacks. One SQLite table "calls" with the columns the app uses: _id, number, date,
 * duration, type, new and name (the cached name). URIs: content://call_log/calls[/#]. The sort
 * text goes to SQLite as it is, so "date DESC limit 0,20" orders and pages as on a device.
 */
public class CallLogProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "call_log";

    private SQLiteOpenHelper helper;

    public CallLogProviderStandIn() {
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
                        + " new INTEGER, name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Returns the condition the URI adds: null for calls, "_id=#" for calls/#.
     */
    private static String uriWhere(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() >= 1 && seg.get(0).equals("calls")) {
            if (seg.size() == 1) {
                return null;
            } else if (seg.size() == 2) {
                return "_id=" + Long.parseLong(seg.get(1));
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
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

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("calls");
        String w = uriWhere(uri);
        if (w != null) {
            qb.appendWhere(w);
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
        if (uriWhere(uri) != null) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        long id = helper.getWritableDatabase().insert("calls", "number", values);
        return id > 0 ? ContentUris.withAppendedId(uri, id) : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    /**
     * No selection deletes every call ("1" makes SQLite count the rows it removes).
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String w = where(uriWhere(uri), selection);
        return helper.getWritableDatabase().delete("calls", w == null ? "1" : w, selectionArgs);
    }
}
