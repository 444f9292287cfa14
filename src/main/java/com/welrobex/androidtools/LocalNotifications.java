/*
 * Schedules, cancels and reads back local notifications for Unity. InitiatePlugin attaches a
 * retained fragment with no view, and its onCreate stores the application context in a static
 * field that every WorkManager call needs; calls made before that only log.
 * SetScheduledLocalNotification packs all notification fields under the shared KEY_ constants into
 * a delayed one-time work request for LocalNotificationWorker, tagged so
 * RemoveNotificationsWithTag can cancel it. When a notification is tapped,
 * LocalNotificationActionReceiver writes the id and return value into static fields that Unity
 * reads through the getters and resets with ClearReceivedNotificationData.
 */
package com.welrobex.androidtools;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class LocalNotifications extends Fragment {

    public static final String LOGGINGPREFIX = "Notification: ";

    /**
     * Replaced by a new fragment on each InitiatePlugin call; Unity reaches
     * SetScheduledLocalNotification through this reference.
     */
    public static LocalNotifications instance;

    public static boolean debug = false;

    public static final String TAG = "UnityMonkeysNotif";
    String gameObjectName;

    /**
     * Application context, so it outlives any single activity; shared by the static cancel methods
     * and the scheduling method.
     */
    public static Context globalContext;


    /**
     * -1 and null mean no tap has been recorded since start or since the last
     * ClearReceivedNotificationData.
     */
    public static int notificationId = -1;
    public static String notificationReturnValue = null;


    /**
     * Keys shared with LocalNotificationWorker as Data keys and with
     * LocalNotificationActionReceiver as intent extras; changing one side alone breaks the
     * handoff.
     */
    public static final String KEY_NOTIFICATION_TYPE = "NotificationType";
    public static final String KEY_NOTIFICATION_RETURN_VALUE = "NotificationTypeValue";
    public static final String KEY_NOTIFICATION_DESC = "NotificationDesc";
    public static final String KEY_NOTIFICATION_IMPORTANCE = "NotificationImportance";
    public static final String KEY_NOTIFICATION_TITLE = "NotificationTitle";
    public static final String KEY_NOTIFICATION_LONGDESC = "NotificationLongDesc";
    public static final String KEY_NOTIFICATION_ID = "NotificationId";
    public static final String KEY_NOTIFICATION_LARGEICON = "NotificationLargeIcon";

    public static final String KEY_NOTIFICATION_CHANNEL_ID = "ChannelId";
    public static final String KEY_NOTIFICATION_CHANNEL_NAME = "ChannelName";
    public static final String KEY_NOTIFICATION_CHANNEL_DESCRIPTION = "ChannelDesc";

    /**
     * commit() only schedules the transaction, so globalContext is set later, when the fragment's
     * onCreate runs on the UI thread.
     */
    public static void InitiatePlugin(String inputGameObjectName, boolean debugOn){
        LocalNotifications.debug = debugOn;

        PrintLog("Start LocalNotification activity (fragment)");

        instance = new LocalNotifications();
        instance.gameObjectName = inputGameObjectName;


        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same fragment, and its state, across configuration changes of the host
        // activity.
        setRetainInstance(true);

        // Without a current activity, globalContext stays null and scheduling and cancelling do
        // nothing.
        if (UnityPlayer.currentActivity != null) {
            globalContext = UnityPlayer.currentActivity.getApplicationContext();
        }


        PrintLog("LocalNotification activity created");
    }

    private static void PrintLog(String message){
        if(debug) {
            Log.d(TAG, LOGGINGPREFIX + message);
        }

    }


    /**
     * Set a new scheduled local notification
     */
    public void SetScheduledLocalNotification(int localNotificationDelayedSeconds,
                                              int notificationId, // id of the shown notification
                                              String notificationTag, // to cancel local notification
                                              String notificationTypeValue, // return value so known what has been clicked
                                              String notificationType, // optional data
                                              String channelId,
                                              String channelName,
                                              String channelDesc,
                                              String notificationTitle, // notification data
                                              String notificationDesc, // notification data
                                              String notificationLongDesc, // notification data
                                              String notificationLargeIcon, // notification filepath
                                              int notificationImportance // notification importance
    ) {
        if (debug) {
            PrintLog("Input CHANNEL_ID: " + channelId);
            PrintLog("Delay in seconds: " + localNotificationDelayedSeconds);
            PrintLog("Notification TAG: " + notificationTag);
            PrintLog("Notification ID: " + notificationId);
            PrintLog("Notification Title: " + notificationTitle);
            PrintLog("Notification Desc: " + notificationLongDesc);
            PrintLog("Notification ReturnValue: " + notificationTypeValue);
            PrintLog("Notification Importance: " + notificationImportance);
        }

        // WorkManager limits the serialized size of Data, so very long texts can make build()
        // throw.
        Data inputData = new Data.Builder()
                .putString(KEY_NOTIFICATION_CHANNEL_ID, channelId)
                .putString(KEY_NOTIFICATION_CHANNEL_NAME, channelName)
                .putString(KEY_NOTIFICATION_CHANNEL_DESCRIPTION, channelDesc)
                .putString(KEY_NOTIFICATION_TYPE, notificationType)
                .putString(KEY_NOTIFICATION_RETURN_VALUE, notificationTypeValue)
                .putString(KEY_NOTIFICATION_TITLE, notificationTitle)
                .putString(KEY_NOTIFICATION_DESC, notificationDesc)
                .putString(KEY_NOTIFICATION_LONGDESC, notificationLongDesc)
                .putInt(KEY_NOTIFICATION_ID, notificationId)
                .putString(KEY_NOTIFICATION_LARGEICON, notificationLargeIcon)
                .putInt(KEY_NOTIFICATION_IMPORTANCE, notificationImportance)
                .build();

        // The delay counts from enqueue, so 3600 shows the notification about an hour later,
        // subject to WorkManager scheduling; the tag lets pending work be cancelled by name.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(inputData)
                .setInitialDelay(localNotificationDelayedSeconds, TimeUnit.SECONDS)
                .addTag(notificationTag)
                .build();

        if (globalContext != null) {
            WorkManager.getInstance(globalContext).enqueue(work);
        } else {
            PrintLog("globalContext null: notifications not set");
        }

    }

    /**
     * Called by LocalNotificationActionReceiver on tap; a later tap overwrites a result Unity has
     * not read yet.
     */
    public static void SetLocalNotificationClickResult(int notificationId, String notificationReturnValue){

        Log.d(TAG, "Set Click result: returnValue: " + notificationReturnValue);

        LocalNotifications.notificationId = notificationId;
        LocalNotifications.notificationReturnValue = notificationReturnValue;

    }

    /**
     * Unity polls this; the value stays until ClearReceivedNotificationData resets it to -1.
     */
    public static int GetNotificationId(){
        return notificationId;
    }

    public static String GetNotificationReturnValue(){
        return notificationReturnValue;
    }

    /**
     * Unity calls this after handling a tap so the same result is not read twice.
     */
    public static void ClearReceivedNotificationData(){
        notificationReturnValue = null;
        notificationId = -1;
    }

    /**
     * cancelAllWork cancels every pending WorkManager request of the app; notifications already
     * shown stay.
     */
    public static void RemoveAllNotifications() {
        if (globalContext != null) {
            WorkManager.getInstance(globalContext).cancelAllWork();
        } else {
            PrintLog("globalContext null: not removed all notifications");
        }
    }

    /**
     * Cancels only pending work enqueued with this tag; a notification already shown stays.
     */
    public static void RemoveNotificationsWithTag(final String tag) {
        if (globalContext != null) {
            WorkManager.getInstance(globalContext).cancelAllWorkByTag(tag);
        } else {
            PrintLog("globalContext null: not removed:" + tag);
        }
    }


}
