/*
 * Handles the broadcast sent when a notification built by LocalNotificationWorker is tapped: it
 * stores the notification id and return value in LocalNotifications' static fields, where Unity
 * can read them, and then brings the app's launch activity to the front.
 */
package com.welrobex.androidtools;

import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_ID;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_TYPE;
import static com.welrobex.androidtools.LocalNotifications.TAG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationActionReceiver extends BroadcastReceiver {

    public LocalNotificationActionReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Reads the same three extras the worker put on the broadcast intent; 0 is used if the id
        // extra is missing.
        int notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, 0);
        String notificationReturnValue = intent.getStringExtra(KEY_NOTIFICATION_RETURN_VALUE);
        String notificationType = intent.getStringExtra(KEY_NOTIFICATION_TYPE);

        Log.d(TAG, "Received a click ID: " + notificationId);
        Log.d(TAG, "Received a click: TypeValue: " + notificationReturnValue);
        Log.d(TAG, "Received a click: Type: " + notificationType);

        // set the result
        LocalNotifications.SetLocalNotificationClickResult(notificationId, notificationReturnValue);

        // The result is stored before the app opens, so it is already there when Unity resumes and
        // reads it.
        StartUnity(context);
    }

    private void StartUnity(final Context context){
        final String packageName = context.getApplicationContext().getPackageName();
        // open the application
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // NEW_TASK is needed to start an activity from a receiver's context; REORDER_TO_FRONT
        // brings an existing instance of the activity forward instead of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(launchIntent);
    }



}
