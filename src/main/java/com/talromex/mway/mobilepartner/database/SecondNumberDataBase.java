/*
 * Stores a list of secondary numbers in its own SQLite file, each with a text index, a type and an
 * enable flag. Unlike the other stores here, the table is created in onCreate. onUpgrade drops and
 * recreates it, so moving to a newer version loses all rows. The constructor opens the database
 * straight away, and each method fetches the handle again through getWritableDatabase. Updates and
 * deletes find rows by number. getAllNumber returns the rows sorted by index, each with a title
 * built from a string resource.
 */
package com.talromex.mway.mobilepartner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.model.SecondNumber;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.util.ArrayList;

public class SecondNumberDataBase {
    private static SecondNumberDataBase instance = null;
    public SQLiteDatabase db = null;
    public DatabaseHelper dbHelper = null;

    private static final String ID = "_id";
    private static final String TYPE = "type";
    private static final String INDEX = "number_index";
    private static final String NUMBER = "number";
    private static final String ENABLE = "enable";
    
    private static final String TABLE_NAME = "second_number";
    public static final int PAGE_COUNT = 20;

    public static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "SecondNumber";
        private static final int DATABASE_VERSION = 3;

        public DatabaseHelper(Context context) {
            // CursorFactory参数始终是null
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * With onOpen empty, the table comes only from onCreate or onUpgrade.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only when the file does not exist yet.
            final String create_table_sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + INDEX + " TEXT NOT NULL," + NUMBER + " TEXT NOT NULL," +TYPE + " INTEGER NOT NULL,"
                            + ENABLE  + " INTEGER NOT NULL)";
            // 建表
            try {
                db.execSQL(create_table_sql);

            } catch (Exception e) {
                LogHelper.trace("create table fail->" + e.getMessage());
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {

                // A missing table makes the DROP fail, and the failure is only logged. onCreate's
                // CREATE TABLE IF NOT EXISTS then runs either way.
                db.execSQL("DROP TABLE " + TABLE_NAME);
            } catch (Exception e) {
                LogHelper.trace("upgrad table fail->" + e.getMessage());
            }
            onCreate(db);
            LogHelper.trace("onUpgrade success");
        }
    }

    public static SecondNumberDataBase getInstance() {
        if (instance == null) {
            instance = new SecondNumberDataBase();
        }
        return instance;
    }

    public static void initInstance() {
        if (instance != null) {
            instance.close();
        }
        instance = new SecondNumberDataBase();
    }

    public SecondNumberDataBase() {
        Context mContext = MainApplication.getContext();
        dbHelper = new DatabaseHelper(mContext);
        // Opening here triggers onCreate or onUpgrade as soon as the store is first built.
        db = dbHelper.getWritableDatabase();
    }

    //获取所有号码，按序号排序
    public ArrayList<SecondNumber> getAllNumber(){
        db = dbHelper.getWritableDatabase();
        Context mContext = MainApplication.getContext();
        ArrayList<SecondNumber>secondNumList = new ArrayList<SecondNumber>();
        // number_index is a TEXT column, so the sort compares text: "10" comes before "2".
        Cursor c = db.query(TABLE_NAME ,new String[]{INDEX,NUMBER,TYPE,ENABLE}, null , null,
                null,null,INDEX);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                SecondNumber number = new SecondNumber();
                // The column positions 0 to 3 follow the order of the projection array above.
                String index = c.getString(0);
                String number_str = c.getString(1);
                // The index is passed as the single format argument to the second_number_index
                // resource string.
                String title = String.format(mContext.getString(R.string.second_number_index), index);
                int type = c.getInt(2);
                int enable = c.getInt(3);
                
                number.setIndex(index);
                number.setNumber(number_str);
                number.setTitle(title);
                number.setType(type);
                number.setEnable(enable);
                secondNumList.add(number);
                c.moveToNext();
            }
        }
        c.close();
        return secondNumList;
    }

    public void addNumber(String index,String number,int type,int enable) {
        // 获取一个可写的数据库对象
        db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(INDEX, index);
        cv.put(NUMBER, number);
        cv.put(TYPE, type);
        cv.put(ENABLE, enable);
        // Nothing checks for duplicates, so the same number added twice gives two rows.
        // updateEnable and deleteOneMessage then act on both.
        db.insert(TABLE_NAME, null, cv);
        LogHelper.trace("insert success");
    }
    
    public void updateEnable(String number ,int enable){
        // 获取一个可写的数据库对象
        db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ENABLE, enable);
        // Changes every row with this exact number. The row count is dropped, so an unknown number
        // goes unnoticed.
        db.update(TABLE_NAME, cv, NUMBER+"=?", new String[]{number});
    }

    public int deleteOneMessage(String number) {
        db = dbHelper.getWritableDatabase();
        // Removes every row with this exact number and returns how many were removed.
        return db.delete(TABLE_NAME, NUMBER+"=?", new String[] { number });
    }

    /**
     * delete all the numbers
     * @return the number of rows affected if a whereClause is passed in, 0
     *         otherwise
     */
    public int deleteAll() {
        db = dbHelper.getWritableDatabase();
        return db.delete(TABLE_NAME, null, null);
    }

    /**
     * 释放数据库资源
     */
    public void close() {
        // After this, the next method call reopens the file through getWritableDatabase.
        if(db != null && db.isOpen())
            db.close();
        if(dbHelper != null)
            dbHelper.close();
    }
}
