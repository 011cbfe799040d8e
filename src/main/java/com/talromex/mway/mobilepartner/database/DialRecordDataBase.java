/*
 * Stores call records in the dialrecord table of the VoipNew SQLite database. createInstance must
 * run first: it stores the context that every open uses and sets the instance that getInstance
 * returns. Each synchronized method opens a new helper and database into the static fields, does
 * one query or write, and closes both before returning, so no connection stays open between calls.
 * The three select methods page through records by time: the newest 100, the 25 before a time, and
 * the 25 after one.
 */
package com.talromex.mway.mobilepartner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talromex.mway.mobilepartner.model.DialRecordData;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.util.ArrayList;

public class DialRecordDataBase {
    /**
     * Static and replaced on every open, so they hold a live connection only while a synchronized
     * method runs.
     */
    public static SQLiteDatabase db = null;
    public static DialRecordDataBase.DatabaseHelper dbHelper = null;
    private static DialRecordDataBase instance;
    private static Context m_context;
    private static final String TABLE_NAME = "dialrecord";
    private static final String D_ID = "_id";
    private static final String D_NUM = "number";
    private static final String D_NAME = "name";
    private static final String D_TYPE = "call_type";
    private static final String D_TIME = "time";
    private static final String D_VIDEO_TYPE = "video_type";

    /**
     * Replaces any earlier instance and context without closing anything.
     */
    public static void createInstance(Context context) {
        m_context = context;
        instance = new DialRecordDataBase(context);
    }

    /**
     * The context argument is unused; open reads the static m_context instead.
     */
    public DialRecordDataBase(Context context) {
    }

    /**
     * Returns null until createInstance has been called.
     */
    public static DialRecordDataBase getInstance() {
        return instance;
    }

    private void open() {
        dbHelper = new DialRecordDataBase.DatabaseHelper(m_context);
        db = dbHelper.getWritableDatabase();
    }

    private static void close() {
        if (db != null) {
            db.close();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }

    }

    /**
     * A type equal to Utils.CALL_ALL means no filter; otherwise the int goes straight into the
     * clause. Returns at most the 100 latest records by time.
     */
    public synchronized ArrayList<DialRecordData> selectDialRecordByType(int type) {
        this.open();
        String selection = null;
        if (type != Utils.CALL_ALL) {
            selection = "call_type=" + type;
        }

        ArrayList dialrecordList = new ArrayList();
        Cursor ca = db.query("dialrecord", null, selection, null, null, null, "time desc limit 100");
        // Column indexes are looked up once and reused for each row.
        int iNum = ca.getColumnIndex("number");
        int iName = ca.getColumnIndex("name");
        int iType = ca.getColumnIndex("call_type");
        int iTime = ca.getColumnIndex("time");
        int iVideoType = ca.getColumnIndex("video_type");
        if (ca != null && ca.moveToFirst()) {
            do {
                DialRecordData vBean = new DialRecordData(ca.getString(iNum), ca.getString(iName), ca.getInt(iType), ca.getString(iTime), ca.getString(iVideoType));
                dialrecordList.add(vBean);
            } while (ca.moveToNext());
        }
        ca.close();
        this.close();
        return dialrecordList;
    }

    /**
     * Returns up to 25 records older than nStartTime, newest first; passing the time of the oldest
     * shown record loads the next older page.
     */
    public synchronized ArrayList<DialRecordData> selectEarlierDialRecord(int type, long nStartTime) {
        ArrayList dialrecordList = new ArrayList();
        this.open();
        // time is a TEXT column compared with a quoted value, so this is a string comparison. It
        // agrees with numeric order only when the stored times have the same number of digits.
        String selection = "time<\'" + nStartTime + "\'";
        if (type != Utils.CALL_ALL) {
            selection = selection + " and call_type=" + type;
        }

        Cursor ca = db.query("dialrecord", null, selection, null, null, null, "time desc limit 25");
        int iNum = ca.getColumnIndex("number");
        int iName = ca.getColumnIndex("name");
        int iType = ca.getColumnIndex("call_type");
        int iTime = ca.getColumnIndex("time");
        int iVideoType = ca.getColumnIndex("video_type");
        if (ca != null && ca.moveToFirst()) {
            do {
                DialRecordData vBean = new DialRecordData(ca.getString(iNum), ca.getString(iName), ca.getInt(iType), ca.getString(iTime), ca.getString(iVideoType));
                dialrecordList.add(vBean);
            } while (ca.moveToNext());
        }
        ca.close();

        this.close();
        return dialrecordList;
    }

    /**
     * Rows come back in ascending time, the reverse of the other two select methods.
     */
    public synchronized ArrayList<DialRecordData> selectLaterDialRecord(int type, long nEndTime) {
        ArrayList dialrecordList = new ArrayList();
        this.open();
        // Ordered oldest first with limit 25, so this returns the 25 records nearest after
        // nEndTime.
        String selection = "time>\'" + nEndTime + "\'";
        if (type != Utils.CALL_ALL) {
            selection = selection + " and call_type=" + type;
        }

        Cursor ca = db.query("dialrecord", null, selection, null, null, null, "time asc limit 25");
        int iNum = ca.getColumnIndex("number");
        int iName = ca.getColumnIndex("name");
        int iType = ca.getColumnIndex("call_type");
        int iTime = ca.getColumnIndex("time");
        int iVideoType = ca.getColumnIndex("video_type");
        if (ca != null && ca.moveToFirst()) {
            do {
                DialRecordData vBean = new DialRecordData(ca.getString(iNum), ca.getString(iName), ca.getInt(iType), ca.getString(iTime), ca.getString(iVideoType));
                dialrecordList.add(vBean);
            } while (ca.moveToNext());
        }
        ca.close();

        this.close();
        return dialrecordList;
    }

    /**
     * Returns the new row's _id, or -1 if the insert failed; every column is NOT NULL, so null
     * fields in his make it fail.
     */
    public synchronized long insertData(DialRecordData his) {
        this.open();
        ContentValues c = new ContentValues();
        c.put("name", his.getPersonName());
        c.put("number", his.getPhoneNum());
        c.put("call_type", his.getCallType());
        c.put("time", his.getRecordTime());
        c.put("video_type", his.getVideoType());
        long _id = db.insert("dialrecord", null, c);
        Log.e("DialRecordDataBase", "insert success, _id=" + _id);
        this.close();
        return _id;
    }

    /**
     * Targets a single row by the _id from insertData and returns how many rows changed, 0 if
     * none.
     */
    public synchronized int updateRecordCallType(long _id, int nCallType) {
        this.open();
        ContentValues c = new ContentValues();
        c.put("call_type", nCallType);
        int result = db.update("dialrecord", c, "_id=" + _id, null);
        this.close();
        return result;
    }

    public synchronized int deleteData(DialRecordData his) {
        this.open();
        // Matches on name only, so every record with the same person name is removed, not just
        // this one.
        int count = db.delete("dialrecord", "name=?", new String[]{his.getPersonName()});
        this.close();
        Log.e("DialRecordDataBase", "remove all data");
        return count;
    }

    public synchronized int deleteAllData() {
        this.open();
        // Empties the table and returns the number of rows removed.
        int count = db.delete("dialrecord", null, null);
        this.close();
        return count;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "VoipNew";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, (SQLiteDatabase.CursorFactory) null, 1);
        }

        public void onCreate(SQLiteDatabase db) {
            // Runs only when the VoipNew file is first created; all five data columns are NOT
            // NULL.
            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS dialrecord (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,number TEXT NOT NULL,call_type INTEGER NOT NULL,time TEXT NOT NULL,video_type TEXT NOT NULL)";

            try {
                db.execSQL(CREATE_TABLE);
            } catch (Exception e) {
                Log.e("DialRecordDataBase", "create table fail->" + e.getMessage());
            }

        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
