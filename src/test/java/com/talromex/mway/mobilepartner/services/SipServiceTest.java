/*
 * Runs SIP registration and presence through the app's own classes. login rebuilds the state login
 * leaves behind: a profile, IMS info copied from XdmManager into RcsSettings, open databases, a
 * receiver for igt_register_message broadcasts, and a started ServiceManager whose SipService the
 * tests then drive. Each test starts SIP and waits on the codes the receiver collects: 901 on
 * success, 903 on refusal. A second identity on the in-process IMS network publishes presence that
 * the app must turn into a PersonState, and its stop must turn that state offline. tearDown
 * removes the receiver, then stops the friend, SIP and AppHost.
 */
package com.talromex.mway.mobilepartner.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talromex.mway.mobilepartner.AppHost;
import com.talromex.mway.mobilepartner.SecondPhone;
import com.talromex.mway.mobilepartner.database.ContactDataBase;
import com.talromex.mway.mobilepartner.database.MessageDataBase;
import com.talromex.mway.mobilepartner.manager.LoginManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.model.IMSInfo;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SIP/IMS through the app's own classes: a logged-in user's settings, ServiceManager started as
 * Android starts it, and a second identity on the in-process IMS network.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    /**
     * Kept without country code; "+86" is put in front wherever the profile and private id are
     * built.
     */
    private static final String ME = "13800000001";
    private static final String FRIEND = "13800000002";

    private final Application app = AppHost.app();
    /** The codes of the igt_register_message broadcasts, in order. */
    private final List<Short> registerCodes = new CopyOnWriteArrayList<Short>();
    /**
     * A broadcast without a code extra is recorded as 0; the copy-on-write list lets waitFor
     * conditions call contains while the receiver adds.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            registerCodes.add(intent.getShortExtra("code", (short) 0));
        }
    };
    private SecondPhone friend;
    private SipService sip;

    /**
     * What login leaves behind: LoginManager's profile, then LoginingActivity's getIMSInfo step,
     * its databases, and ServiceManager started.
     */
    @Before
    public void login() throws Exception {
        AppHost.boot(ME + ":pwd");
        PersonManager.getInstance();
        // getIMSInfo answers from this profile; XdmManagerTest shows a wrong password here gives
        // 401.
        LoginManager.getInstance().saveToProfile("+86" + ME, "pwd");
        // On success getData holds an IMSInfo; a refusal holds a String, so this cast would throw
        // and fail setup.
        IMSInfo info = (IMSInfo) XdmManager.getInstance().getIMSInfo().getData();
        RcsSettings s = RcsSettings.getInstance();
        s.setUserProfileImsDomain(info.getRealm());
        s.setUserProfileImsPassword(info.getPassword());
        s.setUserProfileImsProxyAddr(info.getHost());
        s.setUserProfileImsProxyPort(info.getPort());
        s.setUserProfileImsPrivateId("+86" + ME + "v@" + info.getRealm());
        ContactDataBase.initInstance();
        MessageDataBase.initInstance();
        PersonManager.getInstance().clearState();
        // Registered before the service starts, so no register broadcast is missed.
        app.registerReceiver(receiver, new IntentFilter("igt_register_message"));
        app.startService(new Intent(app, ServiceManager.class));
        AppHost.run();
        // Read only after the service has been started.
        sip = ServiceManager.getSipService();
    }

    @After
    public void tearDown() {
        app.unregisterReceiver(receiver);
        // Only the friend test sets friend; stopping it takes that identity off the network before
        // the app's SIP stops.
        if (friend != null) {
            friend.stop();
        }
        sip.stop();
        AppHost.shutdown();
    }

    /** Starts SIP as TabMainActivity does and waits for the app's 901. */
    private void register() {
        // start only begins registration; 901 arrives later as a broadcast, hence the wait.
        assertTrue(sip.start());
        assertTrue(AppHost.waitFor(() -> registerCodes.contains((short) 901)));
    }

    @Test
    public void registersWithTheLoggedInUsersSettings() {
        register();
        assertTrue(sip.isRegistered());
        assertTrue(ServiceManager.isRegister());
    }

    @Test
    public void aRefusedRegistrationBroadcasts903() {
        // ImsCore compares the stack's password with the provisioned one; on a mismatch it answers
        // 900 then 903 "user unknown" and never 901.
        RcsSettings.getInstance().setUserProfileImsPassword("wrong");
        sip.start();
        assertTrue(AppHost.waitFor(() -> registerCodes.contains((short) 903)));
        assertFalse(registerCodes.contains((short) 901));
        assertFalse(sip.isRegistered());
        // After the terminal 903 the service reports neither registered nor registering.
        assertFalse(sip.isRegisting());
    }

    @Test
    public void aFriendsPublishedStatusChangesItsState() {
        // The friend registers first, so it is among the registered identities when the app
        // publishes its own status, which ImsCore sends to every other registered identity.
        friend = SecondPhone.registered(FRIEND, "pw2");
        register();
        // the app published its own status on 901
        assertTrue(AppHost.waitFor(() -> friend.notifies.stream()
                .anyMatch(n -> n.contains("<phone>+86" + ME))));

        // Publishing with no other identity as target makes ImsCore notify every other registered
        // identity, so the app receives this document.
        friend.publishPresence("Busy", "Li", null);
        assertTrue(AppHost.waitFor(
                () -> PersonManager.getInstance().getPersonStateByNumber(FRIEND) != null));
        PersonState state = PersonManager.getInstance().getPersonStateByNumber(FRIEND);
        assertEquals("Busy", state.getState());
        assertEquals("Li", state.getDisplay());

        // Stopping the friend drops its binding and sends the app an application/offline+xml
        // notice, which must set the PersonState captured above to "offline".
        friend.stop();
        assertTrue(AppHost.waitFor(() -> "offline".equals(state.getState())));
    }
}
