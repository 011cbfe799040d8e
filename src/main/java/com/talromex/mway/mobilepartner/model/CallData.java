package com.talromex.mway.mobilepartner.model;

/**
 * One call-log row, from the app's own CallDataBase or the system call log (SystemCallDatabase).
 * time is the start time in epoch milliseconds as decimal text, length the duration in seconds and
 * type a CallLog.Calls.TYPE value (1 received, 2 dialled, 3 missed). Plain holder; nothing is
 * checked.
 */
public class CallData {
    private String id;
    private String number;
    // number as the system call log holds it, before the 95096/9 prefix rewriting
    private String originNumber;
    private String time;
    private int length;
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOriginNumber() {
        return originNumber;
    }

    public void setOriginNumber(String originNumber) {
        this.originNumber = originNumber;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
