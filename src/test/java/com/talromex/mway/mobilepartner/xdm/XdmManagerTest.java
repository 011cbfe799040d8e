/*
 * Exercises the business and update server jobs through XdmManager and login, with AppHost booted
 * for ME before each test and shut down after. A full login must fill RcsSettings with the IMS
 * domain, proxy, XDM login, private id and password. A wrong profile password makes getIMSInfo
 * answer 401 with a String message and leaves the AES key empty. A forced update raised on the
 * server must stop login at UpdateDialog before any IMS password is stored.
 */
package com.talromex.mway.mobilepartner.xdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.talromex.mway.mobilepartner.AppHost;
import com.talromex.mway.mobilepartner.activity.UpdateDialog;
import com.talromex.mway.mobilepartner.manager.LoginManager;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.AES;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The business (XDM) and update server's jobs, through the app's code against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XdmManagerTest {

    private static final String ME = "13800000001";

    private final XdmManager xdm = XdmManager.getInstance();

    @Before
    public void setUp() throws Exception {
        AppHost.boot(ME + ":pw1");
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private static String imsPassword() {
        return RcsSettings.getInstance().getUserProfileImsPassword();
    }

    @Test
    public void loginFillsTheImsSettingsFromTheServer() {
        AppHost.login(ME, "pw1");
        RcsSettings s = RcsSettings.getInstance();
        // The private id is awaited first, then the other values are checked.
        assertTrue(AppHost.waitFor(() -> !TextUtils.isEmpty(s.getUserProfileImsPrivateId())));
        assertEquals("ims.test", s.getUserProfileImsDomain());
        assertEquals("127.0.0.1", s.getUserProfileImsProxyAddr());
        assertEquals("5060", s.getUserProfileImsProxyPort());
        assertEquals("sip:+8613800000001v@ims.test", s.getUserProfileXdmLogin());
        assertEquals("+8613800000001v@ims.test", s.getUserProfileImsPrivateId());
        assertFalse(TextUtils.isEmpty(imsPassword()));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // The profile is written directly with a wrong password, so getIMSInfo is refused without
        // going through login.
        LoginManager.getInstance().saveToProfile("+86" + ME, "wrong");
        Result result = xdm.getIMSInfo();
        assertEquals(401, result.getCode());
        assertTrue(result.getData() instanceof String);
        assertTrue(TextUtils.isEmpty(AES.getKey()));
    }

    @Test
    public void aForcedUpdateStopsLoginAtTheUpdateDialog() {
        AppHost.server.raiseVersionForTest("99.0", true);
        AppHost.login(ME, "pw1");
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof UpdateDialog));
        // An empty IMS password shows login stopped before the IMS settings were filled.
        assertTrue(TextUtils.isEmpty(imsPassword()));
    }
}
