/*
 * Reacts to a network broadcast by reading NetworkUtil's state, re-initialising NetworkUtil, and
 * reading the state again. The before/after pair is passed to
 * NetworkUtil.notifyNetworkStateChanged.
 */
package com.talromex.mway.mobilepartner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talromex.mway.mobilepartner.utils.NetworkUtil;

import java.util.Timer;

/**
 * Network State Monitor listener
 *
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The old state must be captured before init() refreshes NetworkUtil; reading it
        // afterwards would give the new state twice.
        int stateBefore = NetworkUtil.getNetworkState();
        NetworkUtil.init();
        int stateAfter = NetworkUtil.getNetworkState();
        NetworkUtil.notifyNetworkStateChanged(context, stateBefore, stateAfter);
    }

    /**
     * Coalesces changes through the static instance of NetworkStateNotifyTask. If a task is
     * pending, only its after-state is replaced, so one notification fires with the first
     * before-state and the latest after-state once the delay ends.
     */
    private void notifyNetworkStateChangedDelayed(int stateBefore, int stateAfter,
                                                  long delayMilliseconds) {
        NetworkStateNotifyTask stateNotifyTask = NetworkStateNotifyTask.getInstance();
        if (stateNotifyTask == null) {
            stateNotifyTask = new NetworkStateNotifyTask(stateBefore, stateAfter);
            Timer stateCheckTimer = new Timer();
            stateCheckTimer.schedule(stateNotifyTask, delayMilliseconds);
        } else {
            stateNotifyTask.setStateAfter(stateAfter);
        }
    }
}
