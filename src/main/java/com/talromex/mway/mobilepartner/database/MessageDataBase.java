/*
 * Stores chat messages in a per-user SQLite table and reads them back either in pages for one
 * contact or as one row per contact. The constructor builds the table name from the IMS user name
 * and keeps it in a static field. The helper's onOpen reads that field to create the table, so the
 * table exists only after getWritableDatabase first opens the file. Every query or change first
 * calls getWritableDatabase and keeps the handle in db. addMessage stores contacts with a "+86"
 * prefix, adding it when missing, and the contact lookups add the same prefix before matching.
 * initInstance closes the current instance and builds a new one, which recomputes the table name
 * for whoever is signed in now.
 */
package com.talromex.mway.mobilepartner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.model.ChatMessage;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.util.ArrayList;

public class MessageDataBase {
    private static MessageDataBase instance = null;
    /**
     * The handle from the most recent getWritableDatabase call. Each method reassigns it, and
     * close() closes it.
     */
    public SQLiteDatabase db = null;
    public DatabaseHelper dbHelper = null;

    private static final String MSG_ID = "_id";
    private static final String MSG_CONTACT = "contact";
    private static final String MSG_MESSAGE = "message";
    private static final String MSG_TYPE = "msg_type";
    private static final String MSG_SEND_TYPE = "send_type";
    private static final String MSG_RECEIVED = "received";
    private static final String MSG_TIME = "time";
    private static final String MSG_CONTENT_TYPE = "content_type";

    /**
     * Static, so every instance and every DatabaseHelper share it. Each constructor overwrites it,
     * so the most recently built instance decides which table all of them read and write.
     */
    private static String table_name;
    /**
     * Page size for getMessagesByContact. Page n covers the rows at offsets n*10 through n*10+9,
     * counted from the newest _id.
     */
    public static final int PAGE_COUNT = 10;

    public static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "MessageHistroy";
        private static final int DATABASE_VERSION = 2;

        public DatabaseHelper(Context context) {
            // CursorFactory参数始终是null
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // onOpen runs each time the helper opens the file. The table is therefore created here
            // rather than in the empty onCreate, and a new user name gets its table on the next
            // open of the same file.
            super.onOpen(db);
            final String create_session_table_sql = "CREATE TABLE IF NOT EXISTS " + table_name
                    + " (_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + "contact" + " TEXT NOT NULL,"
                    + MSG_MESSAGE + " TEXT NOT NULL," + MSG_CONTENT_TYPE + " Integer NOT NULL," + MSG_TYPE + " Integer NOT NULL,"
                    + MSG_SEND_TYPE + " Integer NOT NULL," + MSG_RECEIVED + " Integer NOT NULL," + MSG_TIME + " TEXT NOT NULL)";
            // 建表
            try {
                db.execSQL(create_session_table_sql);

            } catch (Exception e) {
                // A failure here is only logged, and opening carries on.
                LogHelper.trace("create table fail->" + e.getMessage());
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogHelper.trace("on upgrade");
            try {
                // onUpgrade runs before onOpen, so the current user's table may not exist yet. In
                // that case the delete fails and is only logged. Only rows in the table named for
                // the current user are cleared, and tables for other user names in the same file
                // keep their rows.
                db.delete(table_name, null, null);
            } catch (Exception e) {
                LogHelper.trace("clear table fail->" + e.getMessage());
            }
        }
    }

    public static MessageDataBase getInstance() {
        if (instance == null) {
            instance = new MessageDataBase();
        }
        return instance;
    }
    
    /**
     * Closing the old instance first releases its handle and helper. The new helper then opens the
     * file again, so onOpen runs with the freshly computed table name.
     */
    public static void initInstance() {
        if(instance != null) {
            instance.close();
        }
        instance = new MessageDataBase();
    }

    public MessageDataBase() {
        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        // "+8613812345678" becomes "13812345678", giving the table "message_13812345678". A name
        // without the prefix is used as is.
        if (myNum.startsWith("+86")) 
        {
            myNum=myNum.substring(3);
        }
        table_name = "message_"+myNum;
        Context mContext = MainApplication.getContext();
        // The database is not opened here. The first method call that needs it opens it.
        dbHelper = new DatabaseHelper(mContext);
    }

    public ArrayList<ChatMessage> getLastMessagesByContact(String contact){
        // Page 0 holds the ten messages with the highest _id.
        return getMessagesByContact(contact,0);
    }
    
    /**
     * 
     * @param contact
     * @param index 此参数从0开始(分页查询，当滚动到顶部时，再继续获取消息，第一次传0，第二次传1，以此类推)
     * @return
     */
    public ArrayList<ChatMessage> getMessagesByContact(String contact,int index) {
        db = dbHelper.getWritableDatabase();
        // The contact is brought to its stored form, so "13812345678" is matched as
        // "+8613812345678". A value that already has the prefix is left unchanged.
        if (!contact.startsWith("+86")){
            contact = "+86" + contact;
        }
        ArrayList<ChatMessage>messageList = new ArrayList<ChatMessage>();
        // The orderBy text also carries the LIMIT clause. Index 2 gives "_id desc limit 20,10",
        // which returns the 21st to 30th newest rows.
        Cursor c = db.query(table_name ,new String[]{MSG_CONTACT,MSG_MESSAGE,MSG_TYPE,MSG_SEND_TYPE,MSG_RECEIVED,MSG_CONTENT_TYPE,MSG_TIME}, "contact=?" , new String[]{contact},
                null,null,"_id desc limit "+(index*PAGE_COUNT)+","+PAGE_COUNT);
        if (c != null && c.moveToFirst()) {
            int i = 0;
            while (!c.isAfterLast() && i < PAGE_COUNT) {
                ChatMessage message = new ChatMessage();
                message.setContact(c.getString(c.getColumnIndex(MSG_CONTACT)));
                message.setMessage(c.getString(c.getColumnIndex(MSG_MESSAGE)));
                message.setMsgType(c.getInt(c.getColumnIndex(MSG_TYPE)));
                message.setSendType(c.getInt(c.getColumnIndex(MSG_SEND_TYPE)));
                message.setContentType(c.getInt(c.getColumnIndex(MSG_CONTENT_TYPE)));
                message.setTime(c.getString(c.getColumnIndex(MSG_TIME)));
                int received = c.getInt(c.getColumnIndex(MSG_RECEIVED));
                message.setReceived(received);
                // Inserting at position 0 reverses the newest-first cursor, so each page comes
                // back ordered oldest to newest.
                messageList.add(0, message);
                c.moveToNext();
                i++;
            }
        }
        // If query returned null, the NullPointerException from close is caught and printed here,
        // and an empty list is returned.
        try {
            c.close();
        } catch (Exception e) {
        e.printStackTrace();
        }
        return messageList;
    }

    public void addMessage(ChatMessage message) {
        // 获取一个可写的数据库对象
        db = dbHelper.getWritableDatabase();
        String contacts = message.getContact();
        if (!contacts.startsWith("+86"))
            contacts = "+86" + contacts;
        ContentValues cv = new ContentValues();
        cv.put(MSG_CONTACT, contacts);
        cv.put(MSG_MESSAGE, message.getMessage());
        cv.put(MSG_TYPE, message.getMsgType());
        cv.put(MSG_SEND_TYPE, message.getSendType());
        cv.put(MSG_CONTENT_TYPE, message.getContentType());
        cv.put(MSG_RECEIVED, message.getReceived());
        cv.put(MSG_TIME, message.getTime());
        db.insert(MessageDataBase.table_name, null, cv);
        LogHelper.trace("insert success");
    }

    /**
     * Rows are matched on the exact time text, and every row with that time changes. The return
     * value is the number of rows changed, 0 when none match.
     */
    public int updateReceive(String time,int receive) {
        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MSG_RECEIVED, receive);
        int result = db.update(table_name, values, "time=?", new String[] { time });
        return result;
    }
    
    /**
     * Replaces the message text of every row whose time text matches, using the same keying as
     * updateReceive. Returns the number of rows changed.
     */
    public int updateImageName(String time,String newName) {
        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MSG_MESSAGE, newName);
        int result = db.update(table_name, values, "time=?", new String[] { time });
        return result;
    }

    public ArrayList<ChatMessage> getSessionList() {
        db = dbHelper.getWritableDatabase();
        ArrayList<ChatMessage>phoneList = new ArrayList<ChatMessage>();
        // Grouping by contact gives one row per contact. Because max(_id) is selected, SQLite
        // takes the bare columns from each group's highest-_id row, which is that contact's newest
        // message. Groups are sorted by the time text in descending order, which compares as
        // strings because the column is TEXT.
        Cursor c = db.query(table_name, new String[] { MSG_CONTACT, MSG_MESSAGE, MSG_TYPE,MSG_SEND_TYPE, MSG_CONTENT_TYPE,MSG_RECEIVED, MSG_TIME,
                 "count(distinct contact)", "max(" + MSG_ID + ")" }, null, null, "contact", null, "time desc");
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {

                ChatMessage message = new ChatMessage();
                message.setContact(c.getString(c.getColumnIndex(MSG_CONTACT)));
                message.setMessage(c.getString(c.getColumnIndex(MSG_MESSAGE)));
                message.setContentType(c.getInt(c.getColumnIndex(MSG_CONTENT_TYPE)));
                message.setMsgType(c.getInt(c.getColumnIndex(MSG_TYPE)));
                message.setSendType(c.getInt(c.getColumnIndex(MSG_SEND_TYPE)));
                message.setTime(c.getString(c.getColumnIndex(MSG_TIME)));
                int received = c.getInt(c.getColumnIndex(MSG_RECEIVED));
                message.setReceived(received);
                phoneList.add(message);
                c.moveToNext();
            }
        }
        c.close();
        return phoneList;
    }

    public boolean isMessageExist(String contact,String callNumber,String time) {
        db = dbHelper.getWritableDatabase();
        if (!contact.startsWith("+86")){
            contact = "+86" + contact;
        }
        // callNumber "10086" and time "12:30" give "%10086%12:30%". That pattern matches a message
        // containing "10086" with "12:30" somewhere after it. Any % or _ inside the arguments also
        // acts as a LIKE wildcard.
        String messageStr=  "%" + callNumber + "%" + time + "%";
        Cursor c = db.query(table_name, null, "contact=? AND message LIKE ?", new String[] {contact,messageStr}, null, null, null);
        boolean exist = false;
        if (c != null && c.getCount() > 0) {
            exist = true;
        }
        c.close();
        return exist;

    }
    /**
     * Deletes every row whose time text matches and returns the count.
     */
    public int deleteOneMessage(String time) {
        db = dbHelper.getWritableDatabase();
        return db.delete(table_name, "time=?", new String[] { time });
    }

    /**
     * delete all messages by single phone
     * @param phone
     * @return the number of rows affected if a whereClause is passed in, 0
     *         otherwise
     */
    public int deleteMessagesByContact(String phone) {
        db = dbHelper.getWritableDatabase();
        if (!phone.startsWith("+86")){
            phone = "+86" + phone;
        }
        // Only rows whose contact equals the prefixed form are removed.
        return db.delete(table_name, "contact=?", new String[] { phone });
    }

    /**
     * delete all the messages
     * @return the number of rows affected if a whereClause is passed in, 0
     *         otherwise
     */
    public int deleteAllMessages() {
        db = dbHelper.getWritableDatabase();
        // Clears only the table for the current user name.
        return db.delete(table_name, null, null);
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
