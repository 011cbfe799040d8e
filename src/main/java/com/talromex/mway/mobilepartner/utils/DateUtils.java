/*
 * Converts epoch milliseconds to and from a UTC text form such as "1970-01-01T00:00:00Z", and
 * formats milliseconds with SimpleDateFormat patterns like the FORMAT constants. encodeDate and
 * decodeDate both use the GMT+0 calendar, so a value round-trips to the whole second with
 * milliseconds dropped. formatTime uses SimpleDateFormat's default time zone instead.
 */
package com.talromex.mway.mobilepartner.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateUtils {
    public static final String FORMAT_1 = "yyyy-MM-dd HH:mm";
    
    public static final String FORMAT_2 = "yyyy-MM-dd HH:mm:ss";

    public static final String FORMAT_3 = "yyyyMMddHHmmss";
    
    public static final String FORMAT_4 = "yyyy-MM-dd";
    
    public static final String FORMAT_5 = "HH:mm:ss";
    
    public static final String FORMAT_6 = "HH:mm";
    
    /**
     * Used only by encodeDate and decodeDate.
     */
    public static final String TIME_ZONE = "GMT+0";

    /**
     * Encode the dates
     * 
     * @param date Date
     * @return Encoded date
     */
    public static String encodeDate(long date) {
    	// Calendar.MONTH is zero-based, hence the increment. Month, day and time fields are
    	// zero-padded to two digits, while the year is not padded. For example, 0 encodes to
    	// "1970-01-01T00:00:00Z".
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE));
        calendar.setTimeInMillis(date);
        StringBuffer buff = new StringBuffer();
        
        int year = calendar.get(Calendar.YEAR);
        buff.append(year).append("-");
        
        int month = calendar.get(Calendar.MONTH);
        month++;
        if (month < 10) {
            buff.append("0" + month);
        } else {
            buff.append(month);
        }
        buff.append("-");
        
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            buff.append("0" + day);
        } else {
            buff.append(day);
        }

        buff.append("T");
        
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            buff.append("0" + hour);
        } else {
            buff.append(hour);
        }
        buff.append(":");
        
        int min = calendar.get(Calendar.MINUTE);
        if (min < 10) {
            buff.append("0" + min);
        } else {
            buff.append(min);
        }
        buff.append(":");
        
        int sec = calendar.get(Calendar.SECOND);
        if (sec < 10) {
            buff.append("0" + sec);
        } else {
            buff.append(sec);
        }
        buff.append("Z");
        return buff.toString();
    }
    
    /**
     * Decode the dates
     * 
     * @param date Date
     * @return Decoded date
     */
    public static long decodeDate(String date) {
       // getInstance starts at the current moment, so milliseconds are cleared explicitly and
       // every other field is then overwritten.
       Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE));
       cal.set(Calendar.MILLISECOND, 0);
       String[] parts = date.split("T");
       String[] d = parts[0].split("-");
       int year = Integer.parseInt(d[0]);
       cal.set(Calendar.YEAR, year);
       int month = Integer.parseInt(d[1]);
       cal.set(Calendar.MONTH, month-1);
       int day = Integer.parseInt(d[2]);
       cal.set(Calendar.DAY_OF_MONTH, day);
       // Splitting on ':', '.' and 'Z' drops any fractional seconds: "12:30:05.250Z" gives 12, 30
       // and 5. Text without 'T' or with too few fields throws ArrayIndexOutOfBoundsException, and
       // non-numeric fields throw NumberFormatException.
       String[] t = parts[1].split("[:.Z]");
       int hour = Integer.parseInt(t[0]);
       cal.set(Calendar.HOUR_OF_DAY, hour);
       int minute = Integer.parseInt(t[1]);
       cal.set(Calendar.MINUTE, minute);
       int second = Integer.parseInt(t[2]);
       cal.set(Calendar.SECOND, second);
       return cal.getTimeInMillis();
    }
    
    /**
     * A new formatter is built on every call, and an invalid pattern throws
     * IllegalArgumentException.
     */
    public static String formatTime(long time, String format) {
    	SimpleDateFormat fmt = new SimpleDateFormat(format);
    	String timeStr = fmt.format(time);
    	return timeStr;
    }
    
    public static String formatTime(String time, String format) {
    	SimpleDateFormat fmt = new SimpleDateFormat(format);
    	// time must be decimal epoch milliseconds; otherwise Long.parseLong throws
    	// NumberFormatException.
    	String timeStr = fmt.format(Long.parseLong(time));
    	return timeStr;
    }

}
