/*
 * Cancels the notification whose id arrives in the notification_id extra, then closes at once
 * without showing a layout.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UtilsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // A missing extra yields -1, which is passed to cancel as the id.
        int notificationId = i.getIntExtra("notification_id", -1);

        NotificationManager notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        finish();
    }
}
