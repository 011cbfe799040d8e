/*
 * A one-shot TimerTask that carries a before/after network state pair and hands it to
 * NetworkUtil.notifyNetworkStateChanged when it runs. The static instance points at the task from
 * construction until the end of run, which lets a caller update the pending task instead of
 * scheduling another.
 */
package com.talromex.mway.mobilepartner.receiver;

import android.content.Context;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;

import java.util.TimerTask;

public class NetworkStateNotifyTask extends TimerTask {

    private Context context;
    private int stateBefore;
    private int stateAfter;

    public static NetworkStateNotifyTask getInstance() {
        return instance;
    }

    private static NetworkStateNotifyTask instance = null;

    public NetworkStateNotifyTask(int stateBefore, int stateAfter) {
        // Registering in the constructor marks the task as pending even before it is scheduled.
        NetworkStateNotifyTask.instance = this;
        this.context = MainApplication.getContext();
        this.stateBefore = stateBefore;
        this.stateAfter = stateAfter;
    }

    @Override
    public void run() {
        NetworkUtil.notifyNetworkStateChanged(context, stateBefore, stateAfter);
        // Cleared only after notifying, so a change that arrives during the notification updates
        // this finished task's after-state and is not sent.
        NetworkStateNotifyTask.instance = null;
    }

    public void setStateAfter(int stateAfter) {
        this.stateAfter = stateAfter;
    }

}
