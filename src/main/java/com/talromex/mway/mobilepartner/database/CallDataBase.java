/*
 * Stores call history for the current user in a table named after that user's number, inside the
 * CallHistroy SQLite database. getInstance hands out one shared instance; initInstance closes it
 * and builds a new one, which recomputes the table name. DatabaseHelper.onOpen reads the static
 * table_name and creates the table on every open, so the name must be set before the database is
 * opened. Every public method fetches the writable database through the helper again before using
 * it.
 */
package com.talromex.mway.mobilepartner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.model.CallData;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.util.ArrayList;

public class CallDataBase {
    public SQLiteDatabase db = null;
    public CallDataBase.DatabaseHelper dbHelper = null;
    /**
     * Static so the nested helper can read it; each construction overwrites it for every user of
     * the class.
     */
    private static String table_name;
    private static CallDataBase instance;
    private static final String CALL_ID = "_id";
    private static final String CALL_NUMBER = "number";
    private static final String CALL_TYPE = "type";
    private static final String CALL_TIME = "time";
    private static final String CALL_LENGTH = "length";
    public static final int PAGE_COUNT = 20;

    public static CallDataBase getInstance() {
        if(instance == null) {
            instance = new CallDataBase();
        }

        return instance;
    }

    /**
     * Closing first releases the old helper's connection before the replacement opens its own.
     */
    public static void initInstance() {
        if(instance != null) {
            instance.close();
        }

        instance = new CallDataBase();
    }

    public CallDataBase() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        // Drops a leading "+86", so "+86123" yields the table "message_123".
        if(myNum.startsWith("+86")) {
            myNum = myNum.substring(3);
        }

        table_name = "message_" + myNum;
        Context context = MainApplication.getContext();
        this.dbHelper = new CallDataBase.DatabaseHelper(context);
        // Must follow the table_name assignment, because this open runs onOpen, which creates the
        // table under that name.
        this.db = this.dbHelper.getWritableDatabase();
    }

    public ArrayList<CallData> getHistoryByType(int callType, int page) {
        this.db = this.dbHelper.getWritableDatabase();
        ArrayList stateList = new ArrayList();
        String selection = null;
        String[] selectionArgs = null;
        // A negative callType selects every type.
        if(callType >= 0) {
            selection = "type=?";
            selectionArgs = new String[]{String.valueOf(callType)};
        }

        // Pages are zero-based and 20 rows long, matching PAGE_COUNT; page 2 gives "_id desc limit
        // 40,20", the 41st to 60th newest rows.
        String orderBy = "_id desc limit " + page * 20 + "," + 20;
        Cursor cursor = this.db.query(table_name, (String[])null, selection, selectionArgs, (String)null, (String)null, orderBy);
        if(cursor != null && cursor.moveToFirst()) {
            int i;
            // The limit already caps the rows at 20; the counter enforces the same bound.
            for(i = 0; !cursor.isAfterLast() && i < 20; ++i) {
                CallData state = new CallData();
                state.setId(cursor.getString(cursor.getColumnIndex("_id")));
                state.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                state.setType(cursor.getInt(cursor.getColumnIndex("type")));
                state.setTime(cursor.getString(cursor.getColumnIndex("time")));
                state.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                stateList.add(state);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return stateList;
    }

    public void addMessage(CallData callChat) {
        this.db = this.dbHelper.getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put("number", callChat.getNumber());
        c.put("type", Integer.valueOf(callChat.getType()));
        c.put("time", callChat.getTime());
        c.put("length", Integer.valueOf(callChat.getLength()));
        this.db.insert(table_name, (String)null, c);
        LogHelper.trace("insert success");
    }

    /**
     * Deletes every row whose time text equals the argument and returns how many were removed.
     */
    public int deleteOneMessage(String time) {
        this.db = this.dbHelper.getWritableDatabase();
        return this.db.delete(table_name, "time=?", new String[]{time});
    }

    public int deleteAllMessages(int type) {
        this.db = this.dbHelper.getWritableDatabase();
        // A negative type empties the table; otherwise only rows of that type are deleted.
        return type < 0?this.db.delete(table_name, (String)null, (String[])null):this.db.delete(table_name, "type=?", new String[]{String.valueOf(type)});
    }

    public void close() {
        if(this.db != null && this.db.isOpen()) {
            this.db.close();
        }

        if(this.dbHelper != null) {
            this.dbHelper.close();
        }

    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "CallHistroy";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, (SQLiteDatabase.CursorFactory)null, 1);
        }

        public void onCreate(SQLiteDatabase db) {
        }

        // The table name depends on the current user, so it is created on every open
        public void onOpen(SQLiteDatabase db) {
            // IF NOT EXISTS makes the run on every open harmless once the table exists; a failure
            // is only logged.
            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + CallDataBase.table_name + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + "number" + " TEXT NOT NULL," + "type" + " Integer NOT NULL," + "time" + " TEXT NOT NULL," + "length" + " Integer NOT NULL" + ")";

            try {
                db.execSQL(CREATE_TABLE);
            } catch (Exception e) {
                LogHelper.trace("create table fail->" + e.getMessage());
            }

        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
