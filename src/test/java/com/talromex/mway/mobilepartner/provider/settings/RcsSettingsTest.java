package com.talromex.mway.mobilepartner.provider.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


import com.talromex.mway.mobilepartner.utils.SettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two settings stores: RcsSettings over its provider, and SettingUtils' preferences. */
@RunWith(RobolectricTestRunner.class)
public class RcsSettingsTest {

    @Test
    public void imsSettingsAreWrittenToAndReadFromTheProvider() {
        Context ctx = RuntimeEnvironment.getApplication();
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
        assertTrue(c.moveToFirst());
        assertEquals("127.0.0.1:8081", c.getString(0));
        c.close();
    }

    @Test
    public void aSettingReadWithAnotherTypeThanWrittenFails() {
        Context ctx = RuntimeEnvironment.getApplication();
        SettingUtils.setSetting(ctx, "my_answer", 3);
        try {
            SettingUtils.getSetting(ctx, "my_answer", "");
            fail("an int read as a String");
        } catch (ClassCastException expected) {
        }
        assertEquals(3, SettingUtils.getSetting(ctx, "my_answer", 1));
        SettingUtils.delSetting(ctx, "my_answer");
        assertEquals("", SettingUtils.getSetting(ctx, "my_answer", ""));
    }
}
