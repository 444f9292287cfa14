package host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.unity3d.player.UnityPlayer;
import com.welrobex.androidtools.DeviceInfo;
import com.welrobex.androidtools.Images;
import com.welrobex.androidtools.LocalNotifications;
import com.welrobex.androidtools.Printing;
import com.welrobex.androidtools.Sharing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the Unity host's part, and no more, with Robolectric as Android. The game's
 * activity becomes UnityPlayer.currentActivity and the app's launcher, WorkManager is initialised
 * as the app's merged manifest would, and each plug-in is started as a C# script starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Builds the game activity and registers it as the app's launcher, so a lookup of the app's
     * launch intent resolves to the game. The plug-in tests expect that activity to be started
     * again after an image arrives or a notification is tapped.
     */
    public static Activity startGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName launcher = game.getComponentName();
        ShadowPackageManager packageManager = shadowOf(game.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, launcherFilter);
        // Set before any plug-in starts, as the Unity host does. DeviceInfoTest expects the
        // plug-ins' context to be this activity.
        UnityPlayer.currentActivity = game;

        // Each run is a new app process, with its own files directory: WorkManager and FileProvider
        // forget what the previous run kept.
        WorkManagerImpl.setDelegate(null);
        // WorkManager.initialize refuses a second initialisation, so the static default instance
        // is cleared first.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        WorkManager.initialize(game, new Configuration.Builder().build());

        DeviceInfo.InitiatePlugin("MonkeyTools", true);
        Images.InitiatePlugin("MonkeyTools", true);
        LocalNotifications.InitiatePlugin("MonkeyTools", true);
        Printing.InitiatePlugin("MonkeyTools", true);
        Sharing.InitiatePlugin("MonkeyTools", true);
        // Fragment transactions and posted work from the InitiatePlugin calls finish here, before
        // callers look up the fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    @Test
    public void run() {
        // Sends plug-in and UnityPlayer log lines to the console.
        ShadowLog.stream = System.out;
        startGame();
    }
}
