/*
 * Drives the app side of an audio or video call from the invite events the SIP layer delivers.
 * Each event looks up its session, updates the session's call state, plays or stops ring,
 * ring-back and vibration cues, shows call notifications and pushes state changes to the session's
 * CallingActivity through runOnUiThread. A Timer hangs up calls still in progress after two
 * minutes. Failure events hand the inner Handler and session id to the sound service and defer
 * teardown, and every path that ends a call meets in callTerminated, which releases the locks,
 * writes the call log and releases the session.
 */
package com.talromex.mway.mobilepartner.handler;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.activity.CallingActivity;
import com.talromex.mway.mobilepartner.events.IInviteEventHandler;
import com.talromex.mway.mobilepartner.events.InviteEventArgs;
import com.talromex.mway.mobilepartner.events.InviteEventTypes;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.session.MyAVSession;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.PhoneUtils;
import com.talromex.mway.mobilepartner.utils.UriUtils;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class AVInviteEventHandler implements IInviteEventHandler {
    static final String TAG = AVInviteEventHandler.class.getCanonicalName();
    /**
     * Two minutes (120000 ms) that an in-progress call may wait for CONNECTED or a failure event
     * before the TimerTask hangs it up.
     */
    private static final int TIME_OUT = 120000;
    /**
     * Screen for the session of the latest event; onInviteEvent reassigns it from CallManager on
     * every event for a known session, so a value set through setAvScreen lasts only until the
     * next event. While null, no UI updates are made.
     */
    private CallingActivity avScreen;
    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs this object and runs its messages there. Only what 0 is acted on, with the
     * session id carried in obj.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    LogHelper.trace("str id = " + msg.obj);
                    // obj is turned into text and then parsed, so an Integer or a numeric String
                    // both work; non-numeric text throws NumberFormatException.
                    int id = Integer.parseInt(msg.obj + "");
                    MyAVSession avSession = MyAVSession.getSession(id);
                    // A session already gone from the registry still has its id released, and
                    // nothing more happens.
                    if (avSession == null) {
                        MyAVSession.releaseSession(id);
                        LogHelper.trace("id=" + id + ",terminated avsession null");
                        return;
                    }
                    // Clearing the flag is what lets callTerminated get past its early return for
                    // a session that a failure event such as BUSY marked as needing notice.
                    avSession.setNeedNotify(false);
                    callTerminated(id);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Screen-bright lock that also turns the screen on when acquired and keeps it lit briefly
     * after release; null when no PowerManager is available. Acquired on INCOMING and INPROGRESS,
     * released only in callTerminated.
     */
    final PowerManager.WakeLock wakeLock;
    final AudioManager audioManager;
    /**
     * Disabled on INCOMING so the call can be shown without unlocking, and re-enabled in
     * callTerminated.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * A cancelled java.util.Timer cannot schedule again, so INPROGRESS replaces it with a new
     * Timer before scheduling, while other events only cancel it. Creating it in the constructor
     * makes cancel() valid before any call progresses.
     */
    private Timer timeout;
    /**
     * True from INCOMING until INPROGRESS or CONNECTED clears it; at teardown of an incoming call
     * it is combined with the screen's own flag to choose between a missed and an answered log
     * entry.
     */
    private boolean isCallMiss;

    public AVInviteEventHandler() {
        audioManager = (AudioManager) MainApplication.getContext().getSystemService(
                Context.AUDIO_SERVICE);
        PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(
                Context.POWER_SERVICE);
        wakeLock = pm == null ? null :
                pm.newWakeLock(
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
                                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
        keyguardLock = ((KeyguardManager) MainApplication.getContext()
                .getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("unLock");
        timeout = new Timer();
        isCallMiss = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters this object from the SIP service's invite handlers when it is finalized.
        ServiceManager.getSipService().removeInviteEventHandler(this);
        super.finalize();
    }

    public void setAvScreen(CallingActivity avScreen) {
        this.avScreen = avScreen;
    }

    @Override
    public long getSessionId() {
        // Yields -1 when there is no screen or the screen has no session yet.
        return (avScreen != null && avScreen.avSession != null) ? avScreen.avSession.getId() : -1;
    }

    @Override
    public boolean canHandle(long sessionId) {
        // Claims any session id still present in the MyAVSession registry, not only the one shown
        // on avScreen.
        return MyAVSession.getSession(sessionId) != null;
    }

    @Override
    public synchronized boolean onInviteEvent(final Object sender, final InviteEventArgs args) {
        // Synchronized on this object together with callTerminated, so an event and a terminate
        // message from handler never interleave. Returns false only for an unknown session id;
        // every known session counts as handled, including event types with no case.
        boolean handled = false;
        final MyAVSession avSession = MyAVSession.getSession(args.getSessionId());
        if (avSession != null) {
            avScreen = CallManager.getActivity(args.getSessionId());
            final Context context = MainApplication.getContext();
            switch (args.getType()) {
                case INCOMING:
                    LogHelper.trace("onInviteEvent->INCOMING");
                    // Reset for each incoming call, so a call that ends before it progresses or
                    // connects is logged as missed.
                    isCallMiss = true;
                    ServiceManager.showAVCallNotif(
                            R.drawable.phone_call_25,
                            context.getString(R.string.notify_receive_call),
                            avSession.getId());
                    avSession.setState(MyAVSession.CallState.CALL_INCOMING);
                    if (avScreen != null) {
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                avScreen.updateState(MyAVSession.CallState.CALL_INCOMING);
                            }
                        });
                    }
                    // Wake locks are reference-counted by default and callTerminated releases
                    // once, so the isHeld check keeps repeated INCOMING or INPROGRESS events from
                    // stacking acquisitions.
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                    if (keyguardLock != null) {
                        keyguardLock.disableKeyguard();
                    }
                    ServiceManager.vibrate(new long[] {1000, 1000, 1000, 1000});
                    // Ringtone failures are printed and swallowed, so the event still completes
                    // and returns true.
                    try {
                        ServiceManager.getSoundService().playRingTone();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case INPROGRESS:
                    LogHelper.trace("onInviteEvent->INPROGRESS");
                    // Cancelling before replacing means a repeated INPROGRESS restarts the
                    // two-minute window instead of leaving two timeouts armed.
                    timeout.cancel();
                    timeout = new Timer();
                    // Runs on the Timer's thread after TIME_OUT ms: hangs the session up and has
                    // the screen show the timeout on its UI thread.
                    timeout.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (avSession != null) {
                                avSession.hangUp();
                                if (avScreen != null) {
                                    avScreen.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            avScreen.showTimeout();
                                        }
                                    });
                                }
                            }
                        }
                    }, TIME_OUT);
                    isCallMiss = false;
                    ServiceManager.showAVCallNotif(
                            R.drawable.phone_call_25,
                            context.getString(R.string.notify_connecting),
                            avSession.getId());
                    avSession.setState(MyAVSession.CallState.CALL_INPROGRESS);
                    if (avScreen != null) {
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Speakerphone is turned off as the call starts progressing,
                                // before the screen shows the new state.
                                avScreen.setSpeakerphoneOn(false);
                                avScreen.updateState(MyAVSession.CallState.CALL_INPROGRESS);
                            }
                        });
                    }
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                    break;
                case RINGING:
                    LogHelper.trace("onInviteEvent->RINGING");
                    // isRec183 turns true on EARLY_MEDIA, so once the far end has sent early media
                    // the local ring-back tone is not played and the session state is left alone,
                    // though the screen is still told REMOTE_RINGING.
                    if (avSession.isRec183() == false) {
                        try {
                            ServiceManager.getSoundService().playRingBackTone();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        avSession.setState(MyAVSession.CallState.REMOTE_RINGING);
                    }
                    if (avScreen != null) {
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                avScreen.updateState(MyAVSession.CallState.REMOTE_RINGING);
                            }
                        });
                    }
                    break;
                case EARLY_MEDIA:
                    LogHelper.trace("onInviteEvent->EARLY_MEDIA");
                    avSession.setState(MyAVSession.CallState.EARLY_MEDIA);
                    avSession.setRec183(true);
                    // Both local tones stop so they do not play over the early media coming from
                    // the far end.
                    ServiceManager.getSoundService().stopRingBackTone();
                    ServiceManager.getSoundService().stopRingTone();
                    if (avScreen != null) {
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                avScreen.setInCallMode(true);
                            }
                        });
                    }
                    break;
                case CONNECTED:
                    LogHelper.trace("onInviteEvent->CONNECTED");
                    // The timeout is cancelled but not replaced; only a later INPROGRESS arms a
                    // new one.
                    timeout.cancel();
                    isCallMiss = false;
                    if (avScreen != null) {
                        // The screen keeps its own missed flag, which callTerminated combines with
                        // isCallMiss.
                        avScreen.setCallMiss(false);
                    }
                    ServiceManager.showAVCallNotif(
                            R.drawable.phone_call_25,
                            context.getString(R.string.notify_calling),
                            avSession.getId());
                    // Every local ring, ring-back and notify tone and any vibration stop once the
                    // call is connected.
                    ServiceManager.getSoundService().stopRingBackTone();
                    ServiceManager.getSoundService().stopRingTone();
                    ServiceManager.getSoundService().stopNotify();
                    ServiceManager.stopVibrate();
                    avSession.setState(MyAVSession.CallState.INCALL);
                    if (avScreen != null) {
                        // For Video or AudioVideo media the screen's blank-packet task starts at
                        // once and repeats every 250 ms; audio-only calls skip it.
                        if (avScreen.avSession != null &&
                                (avScreen.avSession.getMediaType() == MediaType.AudioVideo ||
                                avScreen.avSession.getMediaType() == MediaType.Video)) {
                            avScreen.timerBlankPacket.schedule(avScreen.timerTaskBlankPacket, 0,
                                    250);
                        }
                        avScreen.setInCallMode(true);
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Speakerphone is forced off only for incoming calls; outgoing
                                // calls keep whatever speaker setting they have.
                                if (avSession.isIncomeCall()) {
                                    avScreen.setSpeakerphoneOn(false);
                                }
                                avScreen.updateState(MyAVSession.CallState.INCALL);
                            }
                        });
                    }
                    break;
                // Both end events take the same path; if both arrive, the CALL_TERMINATED check in
                // callTerminated or the released session keeps teardown from running twice.
                case TERMWAIT:
                case DISCONNECTED:
                    LogHelper.trace("onInviteEvent->TERMWAIT");
                    callTerminated(args.getSessionId());
                    break;
                case LOCAL_HOLD_OK:
                    LogHelper.trace("onInviteEvent->LOCAL_HOLD_OK");
                    avSession.setLocalHold(true);
                    if (avScreen != null) {
                        // When the session just put on hold is CallingActivity.hodingSession and
                        // the screen's session is CallingActivity.incallingSession, the screen's
                        // call is accepted, so answering that call follows the hold of the other
                        // one.
                        if (CallingActivity.hodingSession != null
                                && CallingActivity.hodingSession.getId() == avSession.getId()) {
                            if (CallingActivity.incallingSession != null
                                    && CallingActivity.incallingSession.getId() == avScreen.avSession
                                            .getId()) {
                                avScreen.avSession.acceptCall();
                            }
                        }
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                    break;
                case LOCAL_HOLD_NOK:
                    LogHelper.trace("onInviteEvent->LOCAL_HOLD_NOK");
                    if (avScreen != null) {
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainApplication.getContext(),
                                        "Failed to place remote party on hold", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                    break;
                case LOCAL_RESUME_OK:
                    LogHelper.trace("onInviteEvent->LOCAL_RESUME_OK");
                    avSession.setLocalHold(false);
                    if (avScreen != null) {
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainApplication.getContext(), "Call taken off hold",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                case LOCAL_RESUME_NOK:
                    LogHelper.trace("onInviteEvent->LOCAL_RESUME_NOK");
                    if (avScreen != null) {
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainApplication.getContext(),
                                        "Failed to unhold call", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    if (avScreen != null && avScreen.avSession != null) {
                        System.out
                                .println("################# LOCAL_RESUME_NOK+++++++++++++++++++++++="
                                        + avScreen.avSession.isLocalHeld());
                    }
                    break;
                case REMOTE_HOLD:
                    LogHelper.trace("onInviteEvent->REMOTE_HOLD");
                    avSession.setRemoteHold(true);
                    if (avScreen != null) {
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainApplication.getContext(),
                                        "Placed on hold by remote party", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                case REMOTE_RESUME:
                    LogHelper.trace("onInviteEvent->REMOTE_RESUME");
                    avSession.setRemoteHold(false);
                    if (avScreen != null) {
                        avScreen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainApplication.getContext(),
                                        "Taken off hold by remote party", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                case NOT_FOUND:
                    LogHelper.trace("onInviteEvent->NOT_FOUND");
                    // Failure outcomes share one pattern: cancel the timeout, broadcast a
                    // call-state code through showToast (NOT_FOUND 0, BUSY 1, CANT_CONNECT 2,
                    // DECLINE 4), mark the session as needing notice, stop ring-back and play the
                    // matching notice with handler and the session id. Full teardown then needs a
                    // what-0 message on handler or a HANGUP, since a TERMWAIT or DISCONNECTED
                    // meanwhile only stops tones and cancels the timer.
                    timeout.cancel();
                    showToast(0);
                    avSession.setNeedNotify(true);
                    ServiceManager.getSoundService().stopRingBackTone();
                    ServiceManager.getSoundService().playNoFoundNotify(handler, args.getSessionId());
                    break;
                case DECLINE:
                    LogHelper.trace("onInviteEvent->DECLINE");
                    timeout.cancel();
                    showToast(4);
                    avSession.setNeedNotify(true);
                    ServiceManager.getSoundService().stopRingBackTone();
                    ServiceManager.getSoundService().playDeclineNotify(handler, args.getSessionId());
                    break;
                case BUSY:
                    LogHelper.trace("onInviteEvent->BUSY");
                    timeout.cancel();
                    showToast(1);
                    avSession.setNeedNotify(true);
                    ServiceManager.getSoundService().stopRingBackTone();
                    ServiceManager.getSoundService().playBusyNotify(handler, args.getSessionId());
                    break;
                case CANT_CONNECT:
                    LogHelper.trace("onInviteEvent->CANT_CONNECT");
                    timeout.cancel();
                    showToast(2);
                    avSession.setNeedNotify(true);
                    ServiceManager.getSoundService().stopRingBackTone();
                    ServiceManager.getSoundService().playCantContectNotify(handler, args.getSessionId());
                    break;
                case HANGUP:
                  //call hangup
                    LogHelper.trace("onInviteEvent->HANGUP");
                    timeout.cancel();
                    ServiceManager.getSoundService().stopNotify();
                    // Clearing the flag here makes a hang-up during a failure notice still run the
                    // full teardown.
                    avSession.setNeedNotify(false);
                    callTerminated(args.getSessionId());
                    break;
                case SPEAKERON:
                    LogHelper.trace("onInviteEvent->SPEAKERON");
                    // Sets the route on the AudioManager and records it on the session.
                    setSperkerOn(true);
                    avSession.setSpeakOn(true);
                    break;
                case SPEAKEROFF:
                    LogHelper.trace("onInviteEvent->SPEAKEROFF");
                    setSperkerOn(false);
                    avSession.setSpeakOn(false);
                    break;
                default:
                    break;
            }
            handled = true;
        }
        return handled;
    }

    private void showToast(int type) {
        // Shows no toast itself: it broadcasts the code as extra "type" on action
        // android.mobilepartner.callstate for any registered receiver to act on.
        Intent intent = new Intent("android.mobilepartner.callstate");
        intent.putExtra("type", type);
        MainApplication.getContext().sendBroadcast(intent);

    }

    private synchronized void callTerminated(long sessionId) {
        // Tones stop before the session lookup so they end even when the session is already gone.
        ServiceManager.getSoundService().stopRingBackTone();
        ServiceManager.getSoundService().stopRingTone();
        final MyAVSession avSession = MyAVSession.getSession(sessionId);
        if (avSession == null) {
            MyAVSession.releaseSession(sessionId);
            LogHelper.trace("id=" + sessionId + ",terminated avsession null");
            return;
        }

        // The timer is cancelled before the notice check, so a deferred teardown can no longer be
        // hung up by the timeout.
        timeout.cancel();
        // While a failure notice is pending, vibration, the notify sound and the locks stay as
        // they are; the what-0 message or HANGUP clears the flag and calls this again.
        if (avSession.isNeedNotify()) {
            return;
        }
        ServiceManager.stopVibrate();
        ServiceManager.getSoundService().stopNotify();

        // Guard so the lock release, log entry and session release happen once per session even
        // when several end events arrive.
        if (avSession.getState() != MyAVSession.CallState.CALL_TERMINATED) {
            avSession.setState(MyAVSession.CallState.CALL_TERMINATED);

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (keyguardLock != null) {
                keyguardLock.reenableKeyguard();
            }
            long startTime = avSession.getStartTime();
            long endTime = avSession.getEndTime();
            // Duration in whole seconds, e.g. start 10000 and end 75000 give 65000 / 1000 = 65.
            int timeLength = (int) (endTime - startTime) / 1000;
            // 0 marks an outgoing call, 1 an incoming one.
            int callType = 0;
            if (avSession.isIncomeCall()) {
                callType = 1;
            }
            String number = avSession.getRemoteParty();
            number = Utils.delV(UriUtils.extractNumberFromAddress(number));
            // Outgoing calls are logged with duration through addOneYiBo; incoming calls get the
            // number formatted first, then go to addOneWeiJie without duration when missed, or to
            // addOneYiJie with it.
            if (callType == 0) {
                CallManager.addOneYiBo(number, startTime + "", timeLength);
            } else {
                number = PhoneUtils.formatTelAndMobileNumberWith86(number);
                if (avScreen != null) {
                    // A call counts as missed only if both this handler and the screen still flag
                    // it, e.g. handler true but screen false after CONNECTED logs an answered
                    // call.
                    isCallMiss = isCallMiss && avScreen.isCallMiss() ? true : false;
                }
                if (isCallMiss) {
                    CallManager.addOneWeiJie(number, startTime + "");
                    CallManager.showNewMissCallNotify(false);
                } else {
                    CallManager.addOneYiJie(number, startTime + "", timeLength);
                }

            }
            if (avScreen != null) {
                avScreen.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avScreen.updateState(MyAVSession.CallState.CALL_TERMINATED);
                    }
                });
            }
            // The session is released only after its times, party and flags have been read for the
            // log entry.
            setSperkerOn(false);
            ServiceManager.vibrate(100L);
            MyAVSession.releaseSession(avSession.getId());
            ServiceManager.refreshAVCallNotif(R.drawable.phone_call_25);
        }
    }

    private void setSperkerOn(boolean value) {
        audioManager.setSpeakerphoneOn(value);
    }
}
