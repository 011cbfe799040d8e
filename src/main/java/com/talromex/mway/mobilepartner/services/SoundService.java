package com.talromex.mway.mobilepartner.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;

/**
 * Call tones from res/raw: the ringtone of an incoming call (not in silent or vibrate mode), the
 * ring-back of an outgoing one (both loop until stopped), and the one-shot tones of a failed call.
 * When a failure tone has played, message 0 with the session id as obj goes to the handler given
 * (AVInviteEventHandler finishes the call then). Its time is the tone's length, one second when
 * the player cannot tell, so the message comes even where no sound can be played.
 */
public class SoundService implements IService {
    private static final int DEFAULT_NOTIFY_TIME = 1000;

    private MediaPlayer ringTonePlayer;
    private MediaPlayer ringBackTonePlayer;
    private MediaPlayer notifyPlayer;

    /**
     * Players are made when a tone starts.
     */
    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        stopRingTone();
        stopRingBackTone();
        stopNotify();
        return true;
    }

    public synchronized void playRingTone() {
        stopRingTone();
        AudioManager audioManager = (AudioManager) MainApplication.getContext().getSystemService(
                Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            ringTonePlayer = play(R.raw.ringtone, true);
        }
    }

    public synchronized void stopRingTone() {
        release(ringTonePlayer);
        ringTonePlayer = null;
    }

    public synchronized void playRingBackTone() {
        stopRingBackTone();
        ringBackTonePlayer = play(R.raw.ringbacktone, true);
    }

    public synchronized void stopRingBackTone() {
        release(ringBackTonePlayer);
        ringBackTonePlayer = null;
    }

    /**
     * Silences a failure tone; its message to the handler still comes.
     */
    public synchronized void stopNotify() {
        release(notifyPlayer);
        notifyPlayer = null;
    }

    public void playBusyNotify(Handler handler, long sessionId) {
        playNotify(R.raw.busy, handler, sessionId);
    }

    public void playDeclineNotify(Handler handler, long sessionId) {
        playNotify(R.raw.decline, handler, sessionId);
    }

    public void playNoFoundNotify(Handler handler, long sessionId) {
        playNotify(R.raw.no_found, handler, sessionId);
    }

    public void playCantContectNotify(Handler handler, long sessionId) {
        playNotify(R.raw.can_no_connect, handler, sessionId);
    }

    private synchronized void playNotify(int resId, Handler handler, long sessionId) {
        stopNotify();
        notifyPlayer = play(resId, false);
        int time = notifyPlayer == null || notifyPlayer.getDuration() <= 0 ? DEFAULT_NOTIFY_TIME
                : notifyPlayer.getDuration();
        handler.sendMessageDelayed(handler.obtainMessage(0, sessionId), time);
    }

    /**
     * Null when the sound cannot be played.
     */
    private MediaPlayer play(int resId, boolean looping) {
        MediaPlayer player = MediaPlayer.create(MainApplication.getContext(), resId);
        if (player != null) {
            player.setLooping(looping);
            player.start();
        }
        return player;
    }

    private void release(MediaPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
    }
}
