package com.talromex.mway.mobilepartner.error;

import com.talromex.mway.mobilepartner.BuildConfig;

/**
 * Decides which priorities Loger writes: everything in a debug build, INFO and above otherwise.
 * Trace output (Loger.T_TAG) is on only in a debug build.
 */
public class LogConfig {

    /**
     * Lowest priority written, one of Loger.VERBOSE..Loger.ASSERT.
     */
    private final int minPriority;
    private final boolean trace;

    public LogConfig() {
        this.minPriority = BuildConfig.DEBUG ? Loger.VERBOSE : Loger.INFO;
        this.trace = BuildConfig.DEBUG;
    }

    public boolean isWrite(int priority) {
        return priority >= minPriority;
    }

    public boolean isD() {
        return isWrite(Loger.DEBUG);
    }

    public boolean isT() {
        return trace;
    }
}
