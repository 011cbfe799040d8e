/*
 * Turns each registration event from the SIP stack into app feedback: a status bar notification
 * through ServiceManager for success, logout and the two failure types, and, for every event type,
 * a broadcast with action "igt_register_message" carrying the SIP code and phrase. Unregistration
 * success and the failure path also start a background thread that marks all contacts offline via
 * PersonManager and broadcasts a contact list refresh. The context given at construction serves
 * every string lookup and broadcast.
 */
package com.talromex.mway.mobilepartner.handler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.events.IRegistrationEventHandler;
import com.talromex.mway.mobilepartner.events.RegistrationEventArgs;
import com.talromex.mway.mobilepartner.events.RegistrationEventTypes;
import com.talromex.mway.mobilepartner.intent.ContactIntents;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.services.ServiceManager;

public class RegistrationEventHandler implements IRegistrationEventHandler {
    /**
     * Kept for resource lookups and broadcasts, including those sent from the background threads
     * started below.
     */
    private Context context;

    public RegistrationEventHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean onRegistrationEvent(Object sender, RegistrationEventArgs e) {
        RegistrationEventTypes type = e.getType();
        short code = e.getSipCode();
        String phrase = e.getPhrase();
        switch (type) {
            case REGISTRATION_OK:
                ServiceManager.showRegistartionNotif(R.drawable.notify_register_online,
                        context.getString(R.string.notify_logined));
                Intent sendIntent = new Intent("igt_register_message");
                // The code is a short, so receivers must read it with getShortExtra; reading it as
                // an int returns the default value instead.
                sendIntent.putExtra("code", code);
                sendIntent.putExtra("phrase", phrase);
                context.sendBroadcast(sendIntent);
                break;
            case REGISTRATION_INPROGRESS:
                sendIntent = new Intent("igt_register_message");
                sendIntent.putExtra("code", code);
                sendIntent.putExtra("phrase", phrase);
                context.sendBroadcast(sendIntent);
                break;
            case UNREGISTRATION_OK:
                ServiceManager.showRegistartionNotif(R.drawable.notify_register_offline,
                        context.getString(R.string.notify_logouted));
                // The offline reset runs off the calling thread, so its refresh broadcast may
                // arrive before or after the register message sent just below.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        PersonManager.getInstance().setAllStateToOffline();
                        Intent intent = new Intent(ContactIntents.REFRESH_CONTACT_LIST);
                        context.sendBroadcast(intent);
                    }
                }.start();
                sendIntent = new Intent("igt_register_message");
                sendIntent.putExtra("code", code);
                sendIntent.putExtra("phrase", phrase);
                context.sendBroadcast(sendIntent);
                break;
            case UNREGISTRATION_INPROGRESS:
                sendIntent = new Intent("igt_register_message");
                sendIntent.putExtra("code", code);
                sendIntent.putExtra("phrase", phrase);
                context.sendBroadcast(sendIntent);
                break;
            // Both failure types show the login-failure notification and then fall into default,
            // which logs, resets contacts and broadcasts.
            case REGISTRATION_NOK:
            case UNREGISTRATION_NOK:
                ServiceManager.showRegistartionNotif(R.drawable.notify_register_offline,
                        context.getString(R.string.notify_login_fail));
                // falls through: failures also mark all contacts offline
            default:
                // Default also covers any event type without its own case, so such events are
                // logged as failures and clear presence, but show no notification.
                Log.d(
                        "MobilePartner",
                        String.format("Registration/unregistration failed. code=%d and phrase=%s",
                                code, phrase));
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        PersonManager.getInstance().setAllStateToOffline();
                        Intent intent = new Intent(ContactIntents.REFRESH_CONTACT_LIST);
                        context.sendBroadcast(intent);
                    }
                }.start();
                sendIntent = new Intent("igt_register_message");
                sendIntent.putExtra("code", code);
                sendIntent.putExtra("phrase", phrase);
                context.sendBroadcast(sendIntent);
                break;
        }
        // The result is true for every event type.
        return true;
    }
}
