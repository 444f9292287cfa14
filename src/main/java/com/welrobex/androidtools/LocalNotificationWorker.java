/*
 * Builds and posts one notification from the Data that
 * LocalNotifications.SetScheduledLocalNotification enqueued for WorkManager. doWork passes its
 * input to DisplayNotification. That method first clears the notifications this app is showing and
 * creates the channel on API 26 and later. It then builds a notification whose tap sends a
 * broadcast to LocalNotificationActionReceiver carrying the id, type and return value. Before API
 * 26 the importance value is mapped to a builder priority instead. doWork returns success once
 * DisplayNotification returns and has no retry path.
 */
package com.welrobex.androidtools;

import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_CHANNEL_DESCRIPTION;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_CHANNEL_ID;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_CHANNEL_NAME;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_DESC;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_ID;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_IMPORTANCE;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_LARGEICON;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_LONGDESC;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_TITLE;
import static com.welrobex.androidtools.LocalNotifications.KEY_NOTIFICATION_TYPE;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocalNotificationWorker extends Worker{


    /**
     * Log tag used only by this worker, separate from LocalNotifications.TAG.
     */
    public static String TAG = "NotifyWorker";

    public LocalNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Method to trigger an instant notification
        Data inputData = getInputData();

        // Runs on WorkManager's background thread after the delay set when the request was
        // enqueued.
        DisplayNotification(inputData);

        // Send the Success callback
        return Result.success();
    }


    private void DisplayNotification(Data inData) {

        final Context context = getApplicationContext();

        Log.d(TAG, "Remove previous notifications");

        // remove all previous notifications for this application
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification the app is showing, so only the newest scheduled one stays
        // visible.
        notificationManager.cancelAll();

        // Falls back to IMPORTANCE_DEFAULT when the key is missing; the same value drives both the
        // channel and the pre-Oreo priority.
        final int notificationImportance = inData.getInt(KEY_NOTIFICATION_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT);

        // Notification channels exist only from API 26; creating a channel with an id that already
        // exists keeps its behaviour, though name and description are updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            Log.d(TAG, "Create notificationChannel");
            String channelName = inData.getString(KEY_NOTIFICATION_CHANNEL_NAME);
            String channelDescription = inData.getString(KEY_NOTIFICATION_CHANNEL_DESCRIPTION);

            // The channel id must match the one passed to the builder below, or the notification
            // will not be shown on API 26 and later.
            NotificationChannel channel = new NotificationChannel(inData.getString(KEY_NOTIFICATION_CHANNEL_ID), channelName, notificationImportance);
            channel.setDescription(channelDescription);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        Log.d(TAG, "Add notification: " + inData.getInt(KEY_NOTIFICATION_ID, 0));

        // notification data
        final String notificationTitle = inData.getString(KEY_NOTIFICATION_TITLE);
        final String notificationDesc = inData.getString(KEY_NOTIFICATION_DESC);
        final String notificationLongDesc = inData.getString(KEY_NOTIFICATION_LONGDESC);
        final String notificationLargeIcon = inData.getString(KEY_NOTIFICATION_LARGEICON);


        // Explicit intent to the receiver in this app; the three extras are exactly the ones
        // LocalNotificationActionReceiver reads.
        Intent broadcastIntent = new Intent(context, LocalNotificationActionReceiver.class);
        broadcastIntent.putExtra(KEY_NOTIFICATION_TYPE, inData.getString(KEY_NOTIFICATION_TYPE));
        broadcastIntent.putExtra(KEY_NOTIFICATION_RETURN_VALUE, inData.getString(KEY_NOTIFICATION_RETURN_VALUE));
        // -1 is used if the id key is missing from the input Data.
        broadcastIntent.putExtra(KEY_NOTIFICATION_ID, inData.getInt(KEY_NOTIFICATION_ID, -1));

        PendingIntent actionIntent;


        // FLAG_IMMUTABLE is available from API 23
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 and an intent that differs only in its extras resolve to the same
            // PendingIntent, so FLAG_CANCEL_CURRENT replaces the previous one and only the latest
            // tap data stays valid.
            actionIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            actionIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // setAutoCancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, inData.getString(KEY_NOTIFICATION_CHANNEL_ID))
                .setSmallIcon(R.drawable.notificationpalettewhite) // shows stats icon
                .setContentTitle(notificationTitle)
                .setContentText(notificationDesc)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationLongDesc))
                .setContentIntent(actionIntent)
                .setAutoCancel(true);

        // From API 26 the channel sets importance, so this mapping applies only below Oreo; NONE,
        // MIN and UNSPECIFIED all map to PRIORITY_MIN, and values not listed keep the builder's
        // default priority.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // older than android oreo

            switch(notificationImportance){
                case NotificationManager.IMPORTANCE_UNSPECIFIED:
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
                    break;
                case NotificationManager.IMPORTANCE_HIGH:
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    break;
                case NotificationManager.IMPORTANCE_MAX:
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    break;
                case NotificationManager.IMPORTANCE_MIN:
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
                    break;
                case NotificationManager.IMPORTANCE_NONE:
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
                    break;
                case NotificationManager.IMPORTANCE_LOW:
                    mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case NotificationManager.IMPORTANCE_DEFAULT:
                    mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    break;

            }
        }

        // The large icon is optional; a null or empty path skips loading it.
        if(notificationLargeIcon != null && !notificationLargeIcon.isEmpty()){

            File largeIconFile = new File(notificationLargeIcon);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at full colour depth, four bytes per pixel.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = null;

            try (FileInputStream stream = new FileInputStream(largeIconFile)) {
                // A missing file only drops the large icon.
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }


            // A file that cannot be decoded gives null, and the notification goes out without a
            // large icon.
            if (bitmap != null) {
                mBuilder.setLargeIcon(bitmap);
            }
        }

        // notificationId is a unique int for each notification that you must define
        NotificationManagerCompat.from(context).notify(inData.getInt(KEY_NOTIFICATION_ID, 0), mBuilder.build());

        // Logs the return value passed to the receiver when the notification is tapped.
        Log.d(TAG, "Notication activated: " + inData.getString(KEY_NOTIFICATION_RETURN_VALUE));

    }

}
