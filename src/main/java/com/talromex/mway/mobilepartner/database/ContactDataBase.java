/*
 * Keeps one row of profile state per phone number (display, content, address, company, etag) in
 * the contact table of the Contact SQLite database. getInstance returns a single shared instance,
 * and initInstance closes and replaces it. The constructor only builds the helper. Each method
 * fetches the writable database itself, so the first call creates the file and table through
 * onCreate. addOrUpdateState relies on isExist to choose between update and insert, keyed by
 * number.
 */
package com.talromex.mway.mobilepartner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.util.ArrayList;

public class ContactDataBase {
    public SQLiteDatabase db = null;
    public ContactDataBase.DatabaseHelper dbHelper = null;
    private static ContactDataBase instance;
    private static final String TABLE_NAME = "contact";
    private static final String ID = "_id";
    private static final String CONTACT_NUMBER = "number";
    private static final String CONTACT_DISPLAY = "display";
    private static final String CONTACT_CONTENT = "content";
    private static final String CONTACT_ADDR = "address";
    private static final String CONTACT_COMPANY = "company";
    private static final String CONTACT_ETAG = "etag";

    public static ContactDataBase getInstance() {
        if (instance == null) {
            instance = new ContactDataBase();
        }

        return instance;
    }

    /**
     * Closes the current instance, if there is one, before building a fresh one with a new helper.
     */
    public static void initInstance() {
        if(instance != null) {
            instance.close();
        }

        instance = new ContactDataBase();
    }

    /**
     * No database is opened here; the first method call does that.
     */
    public ContactDataBase() {
        Context context = MainApplication.getContext();
        this.dbHelper = new ContactDataBase.DatabaseHelper(context);
    }

    /**
     * Returns every row in the order SQLite yields them; _id is not copied into the result.
     */
    public ArrayList<PersonState> getStateList() {
        this.db = this.dbHelper.getWritableDatabase();
        ArrayList stateList = new ArrayList();
        Cursor cursor = this.db.query("contact", (String[])null, (String)null, (String[])null, (String)null, (String)null, (String)null);
        if(cursor != null && cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                PersonState state = new PersonState();
                state.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                state.setDisplay(cursor.getString(cursor.getColumnIndex("display")));
                state.setContent(cursor.getString(cursor.getColumnIndex("content")));
                state.setEtag(cursor.getString(cursor.getColumnIndex("etag")));
                state.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                state.setCompany(cursor.getString(cursor.getColumnIndex("company")));
                stateList.add(state);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return stateList;
    }

    public boolean isExist(String number) {
        this.db = this.dbHelper.getWritableDatabase();
        Cursor cursor = this.db.query("contact", (String[])null, "number=?", new String[]{number}, (String)null, (String)null, (String)null);
        boolean exists;
        // Any matching row counts, so a number stored more than once still reports true.
        if(cursor != null && cursor.getCount() > 0) {
            cursor.close();
            exists = true;
        } else {
            cursor.close();
            exists = false;
        }

        return exists;
    }

    /**
     * Every column is declared NOT NULL, so a null field in personState makes the write fail. The
     * existence check and the write are separate statements.
     */
    public void addOrUpdateState(PersonState personState) {
        this.db = this.dbHelper.getWritableDatabase();
        ContentValues c = new ContentValues();
        String number = personState.getNumber();
        String content = personState.getContent();
        String etag = personState.getEtag();
        String display = personState.getDisplay();
        String addr = personState.getAddress();
        String comp = personState.getCompany();
        c.put("number", number);
        c.put("content", content);
        c.put("etag", etag);
        c.put("display", display);
        c.put("address", addr);
        c.put("company", comp);
        // isExist fetches the writable database again, and the helper returns the connection that
        // is already open; the update touches every row with this number.
        if(this.isExist(number)) {
            this.db.update("contact", c, "number=?", new String[]{number});
        } else {
            this.db.insert("contact", (String)null, c);
        }

    }

    public int deleteContact(String number) {
        this.db = this.dbHelper.getWritableDatabase();
        // Returns the number of rows removed, 0 when the number is unknown.
        return this.db.delete("contact", "number=?", new String[]{number});
    }

    public int deleteAllContact() {
        this.db = this.dbHelper.getWritableDatabase();
        // Clears the table and returns the number of rows removed.
        return this.db.delete("contact", (String)null, (String[])null);
    }

    /**
     * Unlike addOrUpdateState this never inserts: an unknown number leaves the table unchanged and
     * returns 0.
     */
    public int updateContact(String number, String content, String etag, String display, String addr, String company) {
        this.db = this.dbHelper.getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put("number", number);
        c.put("display", display);
        c.put("content", content);
        c.put("address", addr);
        c.put("company", company);
        c.put("etag", etag);
        return this.db.update("contact", c, "number=?", new String[]{number});
    }

    /**
     * Closes the cached database, then the helper; a later method call reopens it through the
     * helper.
     */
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
        private static final String DATABASE_NAME = "Contact";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, (SQLiteDatabase.CursorFactory)null, 1);
        }

        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created; all six columns besides _id are
            // NOT NULL.
            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + "contact" + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + "number" + " TEXT NOT NULL," + "display" + " TEXT NOT NULL," + "content" + " TEXT NOT NULL," + "address" + " TEXT NOT NULL," + "company" + " TEXT NOT NULL," + "etag" + " TEXT NOT NULL" + ")";

            try {
                db.execSQL(CREATE_TABLE);
            } catch (Exception e) {
                LogHelper.trace("create contact table fail->" + e.getMessage());
            }

        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
