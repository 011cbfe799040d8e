/*
 * Keeps a table that maps number prefixes to place names in its own SQLite file, and looks up the
 * place for a phone number. The helper's onOpen creates the table if it is missing. onUpgrade
 * drops the table, and onOpen then recreates it empty. Rows come from addPlace or from raw SQL
 * passed to the two execSQL methods, and the list form runs all its statements in one transaction.
 * getPlace removes a "+86" prefix, then picks one of three branches based on how the number
 * starts.
 */
package com.talromex.mway.mobilepartner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.util.ArrayList;

public class PlaceDataBase {
    private static PlaceDataBase instance = null;
    public SQLiteDatabase db = null;
    public DatabaseHelper dbHelper = null;

    private static final String PLACE_ID = "_id";
    private static final String PLACE_NUMBER = "CODE_NUM";
    private static final String PLACE_NAME = "CITY_NAME";

    private static final String TABLE_NAME = "numbelongs";
    private Context context = null;

    public static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "Place";
        private static final int DATABASE_VERSION = 2;

        public DatabaseHelper(Context context) {
            // CursorFactory参数始终是null
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * This runs on every open, so the table exists whether the file is new or has just been
         * upgraded and emptied.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            // 建表
            final String create_table_sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + PLACE_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT," + PLACE_NUMBER + " TEXT NOT NULL," + PLACE_NAME
                    + " TEXT NOT NULL)";
            try {
                db.execSQL(create_table_sql);
            } catch (Exception e) {
                LogHelper.trace("create table fail->" + e.getMessage());
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old, int newVersion) {
            // 删除旧表
            try {

                // There is no IF EXISTS, so a missing table makes this throw, and the error is
                // only printed.
                db.execSQL("DROP TABLE " + TABLE_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // onCreate is empty. The dropped table is rebuilt, with no rows, by the onOpen that
            // follows.
            onCreate(db);
            LogHelper.trace("onUpgrade success");
        }
    }

    public static PlaceDataBase getInstance() {
        if (instance == null) {
            instance = new PlaceDataBase();
        }
        return instance;
    }
    
    public static void initInstance() {
        if(instance != null) {
            instance.close();
        }
        instance = new PlaceDataBase();
    }

    public PlaceDataBase() {

        context = MainApplication.getContext();
        dbHelper = new DatabaseHelper(context);
    }

    public String getPlace(String number) {
        db = dbHelper.getWritableDatabase();
        // "+8601012345678" becomes "01012345678", which then takes the first branch.
        if (number.startsWith("+86")) {
            number = number.substring(3);
        }
        String place = "";
        // Numbers starting with "010" get a fixed name without any query.
        if (number.startsWith("010")){
        	place = "北京";
        }else if (number.startsWith("00")) {
            // The international branch takes the three characters after "00", so "00852..." looks
            // up "852". Shorter numbers use whatever follows "00". When there is no match it
            // returns the unknown-place text, not an empty string.
            number = number.substring(2, Math.min(5, number.length()));
            Cursor cursor = db.query(TABLE_NAME, new String[] { PLACE_NAME }, PLACE_NUMBER + "=?", new String[] { number }, null,
                    null, null);
            if (null != cursor && cursor.moveToFirst()) {
                place = cursor.getString(0);
            } else {
                place = "未知归属地";
            }
            cursor.close();
        } else {
            // Shorter numbers try fewer distinct prefixes. "13812345678" tries "138", "1381" and
            // "1381234". The first matching row returned is used, and no order is requested. It
            // returns "" when none match.
            if (number.length() > 7) {
                // This matches addPlace, which cuts stored keys to the same seven characters.
                number = number.substring(0, 7);
            }
            // When the number is shorter than three characters, all three keys are the whole
            // number.
            String number1 = number.substring(0, Math.min(3, number.length()));
            String number2 = number.substring(0, Math.min(4, number.length()));
            Cursor cursor = db.query(TABLE_NAME, new String[] { PLACE_NAME }, PLACE_NUMBER + "=?" + " OR " + PLACE_NUMBER + "=?"
                    + " OR " + PLACE_NUMBER + "=?", new String[] { number1, number2, number }, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                place = cursor.getString(0);
            }
            cursor.close();
        }

        return place;
    }

    public void addPlace(String number, String placeStr) {
        // "+8613812345678" is stored under the key "1381234". No duplicate check is made, so
        // adding the same key again creates a second row, and getPlace then takes whichever row
        // the query returns first.
        if (number.startsWith("+86")) {
            number = number.substring(3);
        }
        int len = number.length();
        if (len > 7) {
            number = number.substring(0, 7);
        }
        db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(PLACE_NUMBER, number);
        cv.put(PLACE_NAME, placeStr);
        db.insert(TABLE_NAME, null, cv);
        LogHelper.trace("insert success");
    }

    /**
     * Runs any statement against this database. Errors are printed and swallowed, so the caller
     * gets no signal that the statement failed.
     */
    public void execSQL(String sql) {
        db = dbHelper.getWritableDatabase();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execSQL(ArrayList<String> al) {
        db = dbHelper.getWritableDatabase();
        // The first failing statement stops the loop before setTransactionSuccessful, so
        // endTransaction rolls back every statement in the list. That statement is logged. The
        // "finish" log reports the list size even after a rollback.
        db.beginTransaction();
        String sql = "";
        try {
            int len = al.size();
            for (int i = 0; i < len; i++) {
                sql = al.get(i);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.i("MobilePartner", "error:sql=" + sql);
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        LogHelper.trace("finish:" + al.size());
    }

    /**
     * The key is matched exactly, with no "+86" removal or truncation, so it must be passed in its
     * stored form.
     */
    public int deleteOnePlace(String number) {
        db = dbHelper.getWritableDatabase();
        return db.delete(TABLE_NAME, PLACE_NUMBER + "=?", new String[] { number });
    }

    /**
     * delete all the places
     * @return the number of rows affected if a whereClause is passed in, 0
     *         otherwise
     */
    public int deleteAllPlaces() {
        db = dbHelper.getWritableDatabase();
        return db.delete(TABLE_NAME, null, null);
    }

    /**
     * 释放数据库资源
     */
    public void close() {
        // After this, the next method call reopens the file through getWritableDatabase.
        if (db != null && db.isOpen())
            db.close();
        if (dbHelper != null)
            dbHelper.close();
    }
}
