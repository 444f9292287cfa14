/*
 * Checks the device-info plug-in on a Robolectric device that UnityHostExample.startGame prepares.
 * Each test starts a fresh game, with the Build fields set first. It then calls the plug-in's
 * static queries or its fragment instance and compares the answers with values planted in
 * Robolectric's shadows. Package, camera, disk, telephony and audio state are set on the shadow
 * services before each call, and start-up logging is read back from ShadowLog under the plug-in's
 * tag.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import host.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Activity game;

    @Before
    public void startGame() {
        // Build fields are set before startGame because InitiatePlugin logs the device at
        // start-up, and the first test expects the brand set here to appear in that log.
        ShadowBuild.setBrand("Welrobex");
        ShadowBuild.setModel("W1");
        ShadowBuild.setManufacturer("Welrobex Inc");
        game = UnityHostExample.startGame();
    }

    @Test
    public void initiatePluginCreatesTheFragmentAndLogsTheDevice() {
        // The plug-in lives as a fragment found by its TAG, and that fragment is the same object
        // as the static instance.
        assertSame(DeviceInfo.instance, game.getFragmentManager().findFragmentByTag(DeviceInfo.TAG));
        assertSame(game, DeviceInfo.globalContext);
        assertTrue(logged("Info: Device: brand: Welrobex"));
        assertTrue(logged("Info: Device: 2 MB Free Diskspace? false"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void identityIsTheDevicesBuildAndLanguage() {
        assertEquals("W1", DeviceInfo.DeviceModel());
        assertEquals("Welrobex", DeviceInfo.DeviceBrand());
        assertEquals("Welrobex Inc", DeviceInfo.DeviceManufacturer());
        assertEquals(35, DeviceInfo.DeviceSDK());
        assertEquals("fr", DeviceInfo.DeviceLanguageISO());
    }

    @Test
    public void isAppInstalledOnlyForAnInstalledPackage() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(game.getPackageManager()).installPackage(whatsApp);

        assertTrue(DeviceInfo.instance.IsAppInstalled("com.whatsapp"));
        assertFalse(DeviceInfo.instance.IsAppInstalled("com.facebook.katana"));
    }

    @Test
    public void hasCameraFollowsTheCameraFeature() {
        // No camera feature is reported until one is set on the shadow package manager, so the
        // same instance answers false and then true.
        assertFalse(DeviceInfo.instance.HasCamera());
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(DeviceInfo.instance.HasCamera());
    }

    @Test
    public void freeDiskSpaceMustBeStrictlyMoreThanNeeded() {
        // 3000 MB in 4096-byte blocks: exactly enough is not enough, and 3000 MB must not overflow.
        long blocks = 3000L * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        // The same count serves as total, free and available blocks. 768000 blocks of 4096 bytes
        // is 3,145,728,000 bytes, which is above Integer.MAX_VALUE. With exactly 3000 MB free, a
        // request for 3000 is refused and one for 2999 is accepted.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) blocks, (int) blocks, (int) blocks);

        assertFalse(DeviceInfo.instance.FreeDiskSpaceAvailable(3000));
        assertTrue(DeviceInfo.instance.FreeDiskSpaceAvailable(2999));
    }

    @Test
    public void networkCountryIsUpperCased() {
        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso("us");
        assertEquals("US", DeviceInfo.instance.GetTelephoneNetworkProviderCountry());
    }

    @Test
    public void audioVolumeIsARoundedPercentageOfTheMusicStream() {
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // 7 of a maximum 15 is 46.67 percent, which rounds to 47; truncating would give 46.
        assertEquals(47, DeviceInfo.instance.GetDeviceAudioVolume());
    }

    @Test
    public void showToastShowsALongToastAtTheBottom() {
        DeviceInfo.ShowToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.BOTTOM, toast.getGravity());
    }

    /**
     * Matches a whole log message exactly, and only among entries logged under DeviceInfo.TAG.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(DeviceInfo.TAG).stream().anyMatch(log -> log.msg.equals(message));
    }
}
