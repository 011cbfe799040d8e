/*
 * Checks the app's two settings stores. The first test writes IMS profile values through
 * RcsSettings, reads them back, then queries the settings content provider for the XdmServerAddr
 * row to show the value stands there. The second shows SettingUtils keeps the type a value was
 * written with, so a read with a default of another type throws. The third writes an int answer
 * and checks that login and a running ServiceManager each leave it readable as the String "2".
 * AppHost is shut down after every test.
 */
package com.talromex.mway.mobilepartner.provider.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.talromex.mway.mobilepartner.AppHost;
import com.talromex.mway.mobilepartner.activity.LoginingActivity;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.utils.SettingUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The two settings stores: RcsSettings over its provider, and SettingUtils' preferences. */
@RunWith(RobolectricTestRunner.class)
public class RcsSettingsTest {

    @After
    public void tearDown() {
        // Runs after every test, also after the two that never call AppHost.boot.
        AppHost.shutdown();
    }

    @Test
    public void imsSettingsAreWrittenToAndReadFromTheProvider() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The first test boots nothing, so it creates the RcsSettings instance itself before
        // getInstance is called.
        RcsSettings.createInstance(ctx);
        RcsSettings settings = RcsSettings.getInstance();
        settings.setUserProfileImsUserName("+8613800000001");
        settings.setUserProfileXdmServer("127.0.0.1:8081");
        settings.setServiceActivated(false);

        assertEquals("+8613800000001", settings.getUserProfileImsUserName());
        assertEquals("127.0.0.1:8081", settings.getUserProfileXdmServer());
        assertFalse(settings.isServiceActivated());
        // the value stands in the provider's own row, not in a second store
        Cursor c = ctx.getContentResolver().query(
                Uri.parse("content://com.talromex.mway.mobilepartner.settings/settings"),
                new String[] {"value"}, "key=?", new String[] {"XdmServerAddr"}, null);
        // The query asks for the value column of the row with key XdmServerAddr; moveToFirst is
        // true only if such a row exists.
        assertTrue(c.moveToFirst());
        assertEquals("127.0.0.1:8081", c.getString(0));
        c.close();
    }

    @Test
    public void aSettingReadWithAnotherTypeThanWrittenFails() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Stored as an int, so the key now has int type.
        SettingUtils.setSetting(ctx, "my_answer", 3);
        try {
            // A String default makes getSetting read the key as a String, which throws
            // ClassCastException for the stored int.
            SettingUtils.getSetting(ctx, "my_answer", "");
            fail("an int read as a String");
        } catch (ClassCastException expected) {
        }
        // Read with an int default, the stored 3 comes back instead of the default 1.
        assertEquals(3, SettingUtils.getSetting(ctx, "my_answer", 1));
        SettingUtils.delSetting(ctx, "my_answer");
        // Once the key is deleted, the String default "" comes back without a ClassCastException.
        assertEquals("", SettingUtils.getSetting(ctx, "my_answer", ""));
    }

    @Test
    public void anOldIntAnswerIsReadBackAsAStringByLoginAndByTheService() throws Exception {
        AppHost.boot();
        Context ctx = AppHost.app();
        // The answer starts as an int; after login the same key must read as the String "2", which
        // a "" default could not otherwise do, as the previous test shows.
        SettingUtils.setSetting(ctx, "my_answer", 2);
        AppHost.login("13800000001", "pw1");
        // Login stops at LoginingActivity, and by then the answer already reads as a String.
        assertTrue(AppHost.top() instanceof LoginingActivity);
        assertEquals("2", SettingUtils.getSetting(ctx, "my_answer", ""));

        // The int is written again so the service path is checked apart from login.
        SettingUtils.setSetting(ctx, "my_answer", 2);
        ServiceController<ServiceManager> service =
                Robolectric.buildService(ServiceManager.class).create();
        // ServiceManager is created first, then the telephony state is set to out of service;
        // afterwards the int answer reads as "2".
        ServiceState out = new ServiceState();
        out.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
                .setServiceState(out);
        assertEquals("2", SettingUtils.getSetting(ctx, "my_answer", ""));
        // Destroys the service so it does not outlive the test.
        service.destroy();
    }
}
