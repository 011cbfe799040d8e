/*
 * Overrides each of the four debug callbacks of the doubango tinyWRAP stack to trace the message
 * through LogHelper with a level prefix. It then returns whatever the base DDebugCallback
 * implementation returns, so the stack's own handling of the result is unchanged.
 */
package com.talromex.mway.mobilepartner.listener;

import com.talromex.mway.mobilepartner.utils.LogHelper;

import org.doubango.tinyWRAP.DDebugCallback;

public class MyDebugCallback extends DDebugCallback {
    @Override
    public int OnDebugError(String message) {
        LogHelper.trace("OnDebugError:" + message);
        return super.OnDebugError(message);
    }

    @Override
    public int OnDebugFatal(String message) {
        LogHelper.trace("OnDebugFatal:" + message);
        return super.OnDebugFatal(message);
    }

    @Override
    public int OnDebugInfo(String message) {
        LogHelper.trace("OnDebugInfo:" + message);
        return super.OnDebugInfo(message);
    }

    @Override
    public int OnDebugWarn(String message) {
        LogHelper.trace("OnDebugWarn:" + message);
        return super.OnDebugWarn(message);
    }

}
