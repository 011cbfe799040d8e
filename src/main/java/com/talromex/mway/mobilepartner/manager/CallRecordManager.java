/*
 * Builds merged, newest-first call histories from two sources: the app's own dial records, read
 * through DialRecordDataBase, and the phone's system call log, read through the ContentResolver.
 * Each public getter fetches both lists and keeps only the system entries of the requested call
 * type, unless that type is Utils.CALL_ALL. It then sorts the merged list with sortCallRecord and
 * trims it to a page size. createInstance must run before any getter, because the getters reach
 * the system-log helpers through the static instance.
 */
package com.talromex.mway.mobilepartner.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.talromex.mway.mobilepartner.database.DialRecordDataBase;
import com.talromex.mway.mobilepartner.model.DialRecordData;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.util.ArrayList;

/**
 * Held as one static instance that each createInstance call replaces; getInstance returns null
 * until the first call.
 */
public class CallRecordManager {
    private static CallRecordManager instance;
    private Context context;
    private DialRecordDataBase db;

    private CallRecordManager(Context context) {
        this.context = context;
        db = new DialRecordDataBase(this.context);
    }

    public static void createInstance(Context context) {
        instance = new CallRecordManager(context);
    }

    public static CallRecordManager getInstance() {
        return instance;
    }
    
    /**
     * Returns at most 100 records of the given type, newest first. Up to 100 system rows are read,
     * so the cut after the sort drops the oldest of both sources combined. For example, 80 app
     * records and 100 system ones give 180, and only the newest 100 stay.
     */
    public ArrayList<DialRecordData> getCallRecordByType(int type) {
    	ArrayList<DialRecordData> dataList = DialRecordDataBase.getInstance().selectDialRecordByType(type);
    	ArrayList<DialRecordData> systemDataList = getInstance().getSystemCallRecord();
    	// The system rows here come from an unfiltered query, so the type filter is applied in
    	// this loop; CALL_ALL takes every system entry.
    	if (type != Utils.CALL_ALL) {
            for (int i = 0, size = systemDataList.size(); i < size; i ++) {
            	DialRecordData data = systemDataList.get(i);
            	if (data.getCallType() == type) {
			        dataList.add(data);
            	}
            }
        } else {
        	for (int i = 0, size = systemDataList.size(); i < size; i ++) {
            	DialRecordData data = systemDataList.get(i);
            	dataList.add(data);
            }
		}
    	
    	dataList = sortCallRecord(dataList);
    	
    	if (dataList.size() > 100) {
    		// Clearing the subList view removes indexes 100 onward from dataList itself.
    		dataList.subList(100, dataList.size()).clear();
		}
    	
    	return dataList;
    }
    
    /**
     * Page of up to 25 records older than beforeMillisecond. After the newest-first sort, keeping
     * indexes 0 to 24 keeps the 25 records just before the anchor time.
     */
    public ArrayList<DialRecordData> getEarlierRecord(int type, long beforeMillisecond) {
    	ArrayList<DialRecordData> dataList = DialRecordDataBase.getInstance().selectEarlierDialRecord(type, beforeMillisecond);
    	ArrayList<DialRecordData> systemDataList = getInstance().getEarlierSystemCallRecord(type, beforeMillisecond);
    	if (type != Utils.CALL_ALL) {
            for (int i = 0, size = systemDataList.size(); i < size; i ++) {
            	DialRecordData data = systemDataList.get(i);
            	if (data.getCallType() == type) {
			        dataList.add(data);
            	}
            }
        } else {
        	for (int i = 0, size = systemDataList.size(); i < size; i ++) {
            	DialRecordData data = systemDataList.get(i);
            	dataList.add(data);
            }
		}
    	
    	dataList = sortCallRecord(dataList);
    	
    	if (dataList.size() > 25) {
    		dataList.subList(25, dataList.size()).clear();
		}
    	
    	return dataList;
    }
    
    /**
     * Page of up to 25 records newer than beforeMillisecond. After the newest-first sort the
     * records closest to the anchor sit at the end, so the trim removes from the front. With 40
     * merged records, indexes 0 to 14 are cleared and the 25 nearest later ones remain, still
     * newest first.
     */
    public ArrayList<DialRecordData> getLaterCallRecord(int type, long beforeMillisecond) {
    	ArrayList<DialRecordData> dataList = DialRecordDataBase.getInstance().selectLaterDialRecord(type, beforeMillisecond);
    	ArrayList<DialRecordData> systemDataList = getInstance().getLaterSystemCallRecord(type, beforeMillisecond);
    	if (type != Utils.CALL_ALL) {
            for (int i = 0, size = systemDataList.size(); i < size; i ++) {
            	DialRecordData data = systemDataList.get(i);
            	if (data.getCallType() == type) {
			        dataList.add(data);
            	}
            }
        } else {
        	for (int i = 0, size = systemDataList.size(); i < size; i ++) {
            	DialRecordData data = systemDataList.get(i);
            	dataList.add(data);
            }
		}
    	
    	dataList = sortCallRecord(dataList);
    	
    	if (dataList.size() > 25) {
    		dataList.subList(0, dataList.size() - 25).clear();
		}
    	
    	return dataList;
    }
    
    /**
     * Reads up to 100 system call-log rows in the provider's default order. The limit is appended
     * to the sort clause because this query form has no separate limit argument.
     */
    public ArrayList<DialRecordData> getSystemCallRecord() {
    	ArrayList<DialRecordData> dataList = new ArrayList<DialRecordData>();

        ContentResolver cr = context
                .getContentResolver();
        // Columns are read by their position in this projection: 0 is the number, 1 the cached
        // name, 2 the type and 3 the date.
        Cursor cursor = cr.query(Calls.CONTENT_URI, new String[] { Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE }, null, null, Calls.DEFAULT_SORT_ORDER + " limit 100");
        if (cursor != null) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                String num = cursor.getString(0);
                String name = cursor.getString(1);
                // A missing or blank cached name falls back to the number, so every record has a
                // name to show.
                if (name == null || name.trim().equals("")) {
                	name = num;
                }
                int type = cursor.getInt(2);
                // The date is read as text and parsed, so a null or non-numeric value throws
                // NumberFormatException out of this method. It is stored as a string because
                // sortCallRecord parses getRecordTime, and every system entry is tagged
                // Utils.TYPE_AUDIO.
                long callTime = Long.parseLong(cursor.getString(3));
            	dataList.add(new DialRecordData(num, name, type, String.valueOf(callTime), Utils.TYPE_AUDIO));
            }
            cursor.close();
        }
        
        return dataList;
    }
    
    public ArrayList<DialRecordData> getEarlierSystemCallRecord(int type, long beforeMillisecond) {
    	ArrayList<DialRecordData> dataList = new ArrayList<DialRecordData>();
    	// The anchor is compared as a quoted literal and the type test is added to the SQL, so the
    	// caller's type check repeats this filter. The limit of 25 matches getEarlierRecord's page
    	// size.
    	String selection = Calls.DATE + "<'" + beforeMillisecond + "'";
    	if (type != Utils.CALL_ALL) {
			selection += " and " + Calls.TYPE + "=" + type;
		}

        ContentResolver cr = context
                .getContentResolver();
        Cursor cursor = cr.query(Calls.CONTENT_URI, new String[] { Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE }, selection, null, Calls.DEFAULT_SORT_ORDER + " limit 25");
        if (cursor != null) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                String num = cursor.getString(0);
                String name = cursor.getString(1);
                int callType = cursor.getInt(2);
                if (name == null || name.trim().equals("")) {
                	name = num;
                }
                long callTime = Long.parseLong(cursor.getString(3));
            	dataList.add(new DialRecordData(num, name, callType, String.valueOf(callTime), Utils.TYPE_AUDIO));
            }
            cursor.close();
        }
        
        return dataList;
    }
    
    public ArrayList<DialRecordData> getLaterSystemCallRecord(int type, long beforeMillisecond) {
    	ArrayList<DialRecordData> dataList = new ArrayList<DialRecordData>();
    	String selection = Calls.DATE + ">'" + beforeMillisecond + "'";
    	if (type != Utils.CALL_ALL) {
			selection += " and " + Calls.TYPE + "=" + type;
		}

        ContentResolver cr = context
                .getContentResolver();
        // Ascending date order with limit 25 takes the 25 rows just after the anchor, not the
        // newest 25 overall.
        Cursor cursor = cr.query(Calls.CONTENT_URI, new String[] { Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE }, selection, null, Calls.DATE + " ASC limit 25");
        if (cursor != null) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                String num = cursor.getString(0);
                String name = cursor.getString(1);
                int callType = cursor.getInt(2);
                if (name == null || name.trim().equals("")) {
                	name = num;
                }
                long callTime = Long.parseLong(cursor.getString(3));
            	dataList.add(new DialRecordData(num, name, callType, String.valueOf(callTime), Utils.TYPE_AUDIO));
            }
            cursor.close();
        }
        
        return dataList;
    }
    
    /**
     * Insertion sort into a new list, newest first by parsed record time. Each item goes before
     * the first element with a smaller time, so equal times keep their input order. Example: times
     * 5, 9, 7 give [5], then [9, 5], then 7 lands at index 1 to make [9, 7, 5]. The cost grows
     * with the square of the size, and a time that does not parse as a long throws.
     */
    public ArrayList<DialRecordData> sortCallRecord(ArrayList<DialRecordData> list) {
    	ArrayList<DialRecordData> result = new ArrayList<DialRecordData>();
    	for (int i = 0, size = list.size(); i < size; i ++) {
    		DialRecordData dialRecordData = list.get(i);
    		long timeLong = Long.parseLong(dialRecordData.getRecordTime());
    		int size2 = result.size();
    		int position = size2;
    		for (int j = 0; j < size2; j ++) {
    			DialRecordData dialRecordData2 = result.get(j);
    			long timeLong2 = Long.parseLong(dialRecordData2.getRecordTime());
				if (timeLong > timeLong2) {
					position = j;
					break;
				}
			}
    		result.add(position, dialRecordData);
		}
    	
    	return result;
    }
}
