package com.talromex.mway.mobilepartner.listener;

/**
 * Why an IMS registration failed: a code and a reason text.
 */
public class ImsError {
    private final int code;
    private final String reason;

    public ImsError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
