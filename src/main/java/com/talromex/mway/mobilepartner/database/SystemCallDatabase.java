/*
 * Reads, inserts and deletes device call-log entries through the ContentResolver and the
 * CallLog.Calls provider, not through a local SQLite file. getHistoryByType returns one page of
 * entries, filtered by call type when type is 0 or more, and rewrites numbers that start with
 * certain prefixes. deleteAllMessages follows the same rule, where a negative type means every
 * type.
 */
package com.talromex.mway.mobilepartner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.model.CallData;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.util.ArrayList;

public class SystemCallDatabase {
    public static SystemCallDatabase instance = null;
    /**
     * The context is taken once, when the singleton is built.
     */
    private Context context = MainApplication.getContext();
    public static final int PAGE_COUNT = 20;

    public static SystemCallDatabase getInstance() {
        if (instance == null) {
            instance = new SystemCallDatabase();
        }
        return instance;
    }
    public ArrayList<CallData> getHistoryByType(int type,int index){
        ArrayList<CallData>list = new ArrayList<CallData>();
        
        String selectClause =null;
        String[] selectValues = null;
        if(type >= 0){
            selectClause = Calls.TYPE+"=?";
            selectValues = new String[]{""+type};
        }
        Cursor c = context.getContentResolver().query(Calls.CONTENT_URI, null , selectClause,
                selectValues, Calls.DEFAULT_SORT_ORDER + " limit " + (index * PAGE_COUNT) + "," + PAGE_COUNT);
        if(c != null && c.moveToFirst()){
        	int i = 0;
        	while (!c.isAfterLast() && i < PAGE_COUNT) {
        		String tmp = c.getString(c.getColumnIndex(Calls.NUMBER));
        		// Skipped rows still count toward the LIMIT, so a page can hold fewer than 20
        		// entries.
        		if (tmp == null || tmp.equals("")) {
        			// 对为null的进行过滤
					c.moveToNext();
					continue;
				}
        		String originNumber = tmp;
        		String number = originNumber;
        		
				int call_type = c.getInt(c.getColumnIndex(Calls.TYPE));
				if (number.startsWith("95096")) {
					// An outgoing number whose length is not 13 loses its first six characters.
					// Any other number longer than 13 keeps "95096" and drops the sixth character,
					// so "9509601381234567" becomes "950961381234567". Incoming numbers of 13
					// characters or fewer stay unchanged.
					if (call_type == Calls.OUTGOING_TYPE && number.length() != 13) {
						number = number.substring("95096".length()+1);
					} else if (number.length() > 13) {
						number = number.substring("95096".length()+1);
						number = "95096" + number;
					}
				} else if (originNumber.length()>8 && number.startsWith("9")) {
					// Other numbers longer than 8 that start with "9" lose their first two
					// characters, so "9013812345678" becomes "13812345678".
					number = number.substring(2);
				}
				CallData data = new CallData();
				data.setId(c.getString(c.getColumnIndex(Calls._ID)));
				data.setNumber(number);
				data.setOriginNumber(originNumber);
				data.setType(call_type);
				data.setTime(c.getString(c.getColumnIndex(Calls.DATE)));
				data.setLength(c.getInt(c.getColumnIndex(Calls.DURATION)));
				list.add(data);
        		i ++;
        		c.moveToNext();
            }
        }
        if(c != null){
            c.close();
        }
        return list;
    }
    public void addMessage(CallData data) {
        String number = data.getNumber();
        // The "+86" is stripped, so the entry is stored in local form. Setting NEW to "0" stores
        // the entry as already acknowledged rather than new.
        if (number.startsWith("+86"))
            number = number.substring(3);
        ContentValues cv = new ContentValues();
        cv.put(Calls.NUMBER, number);
        cv.put(Calls.TYPE, data.getType());
        cv.put(Calls.DATE, data.getTime());
        cv.put(Calls.DURATION, data.getLength());
        cv.put(Calls.NEW, "0");
        context.getContentResolver().insert(Calls.CONTENT_URI, cv);
        LogHelper.trace("insert success");
    }
    public int deleteOneMessage(String id) {
        // Deletes the entry with this exact _id and returns the number of rows removed.
        return context.getContentResolver().delete(Calls.CONTENT_URI, Calls._ID+"=?", new String[]{id});
    }
    public int deleteAllMessages(int type){
        if(type<0){
            // A negative type removes every entry in the call log.
            return context.getContentResolver().delete(Calls.CONTENT_URI, null, null);
        }else{
            return context.getContentResolver().delete(Calls.CONTENT_URI,Calls.TYPE+"=?",new String[]{type+""});
        }
    }
}
