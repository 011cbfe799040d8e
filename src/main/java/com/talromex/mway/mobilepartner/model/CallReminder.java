package com.talromex.mway.mobilepartner.model;

/**
 * One missed-call reminder entry from the reminder query. time is text starting yyMMddHHmm.
 */
public class CallReminder {
    private String number;
    private String time;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
