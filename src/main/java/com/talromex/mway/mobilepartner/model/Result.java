package com.talromex.mway.mobilepartner.model;

/**
 * Outcome of a server request: a code and the data that goes with it. Which code means success
 * (200, 0, ...) and what data holds depends on the request; on failure data is an error text.
 * A new Result has code -1 and data "" until set.
 */
public class Result {
    private int code = -1;

    private Object data = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
