/*
 * Tests scheduled local notifications run through WorkManager. SetScheduledLocalNotification
 * enqueues work under a tag, and the worker later posts the notification. A click goes through
 * LocalNotificationActionReceiver, which stores the data for the game and brings it forward. The
 * worker runs on WorkManager's own threads, so tests sleep real time, idle the main looper and
 * poll the shadow NotificationManager until the notification appears. schedule fills every field
 * except delay, id, tag and large icon with fixed values that the first test reads back.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import host.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private Activity game;
    private NotificationManager notifications;

    @Before
    public void startGame() {
        game = UnityHostExample.startGame();
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aScheduledNotificationShowsAfterItsDelayEvenWithTheGameClosed() throws Exception {
        File icon = new File(game.getFilesDir(), "icon.jpg");
        ImagesTest.writeImage(icon, 64, 64);
        // An unrelated notification is posted beforehand and is expected to be gone once 42 shows.
        notifications.notify(7, new Notification());

        schedule(1, 42, "daily", icon.getPath());
        assertEquals(WorkInfo.State.ENQUEUED, state("daily"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After 300 ms of the 1-second delay, nothing is posted yet.
        assertNull(shadowOf(notifications).getNotification(42));
        // Clearing currentActivity stands for the game being closed, and the notification must
        // still show.
        UnityPlayer.currentActivity = null;

        // 800 ms more takes real time past the 1-second delay, and idleFor moves the main looper's
        // clock ahead by 2 seconds for anything it schedules.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Notification posted = awaitNotification(42);

        assertNull(shadowOf(notifications).getNotification(7));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("rewards").getImportance());
        assertEquals("Rewards", notifications.getNotificationChannel("rewards").getName());
        assertEquals("rewards", posted.getChannelId());
        assertEquals("Your reward", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back for a gift", posted.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.notificationpalettewhite, posted.getSmallIcon().getResId());
        // The icon path points at a real 64x64 image, so a large icon is expected; the second test
        // passes an empty path instead.
        assertNotNull(posted.getLargeIcon());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent click = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(LocalNotificationActionReceiver.class.getName(), click.getComponent().getClassName());
        assertEquals(42, click.getIntExtra(LocalNotifications.KEY_NOTIFICATION_ID, 0));
        assertEquals("gift", click.getStringExtra(LocalNotifications.KEY_NOTIFICATION_TYPE));
        assertEquals("reward", click.getStringExtra(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));
    }

    @Test
    public void aClickIsStoredForTheGameAndBringsTheAppForward() throws Exception {
        schedule(0, 42, "daily", "");
        // Schedules with a delay of 0 and an empty icon path; sending the content intent plays the
        // user's tap.
        awaitNotification(42).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(42, LocalNotifications.GetNotificationId());
        assertEquals("reward", LocalNotifications.GetNotificationReturnValue());
        // The launch is read from the application, not from the game activity.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(game.getComponentName(), launch.getComponent());
        // The flags are compared whole, so any added flag fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, launch.getFlags());

        LocalNotifications.ClearReceivedNotificationData();
        assertEquals(-1, LocalNotifications.GetNotificationId());
        assertNull(LocalNotifications.GetNotificationReturnValue());
    }

    @Test
    public void removingByTagCancelsThatTagsPendingWorkAndRemovingAllTheRest() throws Exception {
        // 600-second delays keep both works enqueued while they are removed.
        schedule(600, 1, "daily", "");
        schedule(600, 2, "weekly", "");

        LocalNotifications.RemoveNotificationsWithTag("daily");
        assertEquals(WorkInfo.State.CANCELLED, state("daily"));
        assertEquals(WorkInfo.State.ENQUEUED, state("weekly"));

        LocalNotifications.RemoveAllNotifications();
        assertEquals(WorkInfo.State.CANCELLED, state("weekly"));
    }

    private void schedule(int delaySeconds, int id, String tag, String largeIcon) {
        LocalNotifications.instance.SetScheduledLocalNotification(delaySeconds, id, tag, "reward", "gift",
                "rewards", "Rewards", "Daily rewards", "Your reward", "Come back", "Come back for a gift",
                largeIcon, NotificationManager.IMPORTANCE_HIGH);
    }

    private WorkInfo.State state(String tag) throws Exception {
        // Takes the first WorkInfo for the tag and blocks on the future; each test schedules one
        // work per tag.
        return WorkManager.getInstance(game).getWorkInfosByTag(tag).get().get(0).getState();
    }

    /** The worker runs on WorkManager's background threads. */
    private Notification awaitNotification(int id) throws InterruptedException {
        // Polls up to 100 times 50 ms apart, about 5 seconds, and returns null if the notification
        // never shows.
        for (int tries = 0; tries < 100 && shadowOf(notifications).getNotification(id) == null; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(notifications).getNotification(id);
    }
}
