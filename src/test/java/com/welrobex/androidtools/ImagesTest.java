/*
 * Tests the Images plug-in, which fetches a picture from the gallery or the camera, resizes it,
 * saves it to a path the game gives and tells Unity where it is. Each test starts the game afresh
 * and calls the plug-in's fragment instance. It reads the intent the plug-in started from the
 * shadow activity and answers with receiveResult, as the other app would. The static helpers at
 * the end write test JPEGs, compare sizes and wait for the Unity message, and the other plug-in
 * tests use them too.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import host.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private Activity game;

    @Before
    public void startGame() {
        game = UnityHostExample.startGame();
    }

    @Test
    public void initiatePluginCreatesTheFragment() {
        // InitiatePlugin at start-up leaves the fragment attached, flagged as initialised and
        // holding the game as its context.
        assertTrue(Images.instance.isAdded());
        assertSame(Images.instance, game.getFragmentManager().findFragmentByTag(Images.TAG));
        assertTrue(Images.isInitialized);
        assertSame(game, Images.context);
    }

    @Test
    public void aGalleryImageIsResizedSavedAndSentToTheGame() throws Exception {
        String path = new File(game.getFilesDir(), "picked.jpg").getPath();
        Images.instance.GetImageFromGallery(path, 50);
        IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The picker is opened for result with the wildcard type, narrowed by EXTRA_MIME_TYPES to
        // JPEG and PNG.
        assertArrayEquals(new String[]{"image/jpeg", "image/png"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // The gallery answers with an image that Robolectric's MediaStore gives as 100x100.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // After saving, the plug-in starts the game's launcher activity again and then sends the
        // path. A 100x100 image with a limit of 50 comes back 50x50.
        assertEquals(game.getComponentName(), shadowOf(game).getNextStartedActivity().getComponent());
        assertEquals("UnitySendMessage(MonkeyTools, OnImageReceived, " + path + ")", awaitUnityMessage());
        assertSize(50, 50, BitmapFactory.decodeFile(path));
    }

    @Test
    public void aCancelledPickOrOneWithoutAnImageSendsNothing() {
        String path = new File(game.getFilesDir(), "picked.jpg").getPath();
        Images.instance.GetImageFromGallery(path, 50);
        Intent pick = shadowOf(game).getNextStartedActivity();

        shadowOf(game).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // Neither a cancel nor an OK without data starts anything or writes the file.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent());

        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(new File(path).exists());
    }

    @Test
    public void theCameraPermissionIsAskedAndOnAGrantThePhotoIsTakenResizedAndSent() throws Exception {
        // Registers an app that answers ACTION_IMAGE_CAPTURE, so that the plug-in's capture intent
        // can resolve.
        installCameraApp();
        File photo = new File(game.getFilesDir(), "photo.jpg");
        String[] camera = {Manifest.permission.CAMERA};

        Images.instance.GetImageFromCamera(photo.getPath(), 40);
        // Without the permission, the request shows up as an activity started for result, and its
        // request code is the one the grant callback below must echo.
        IntentForResult ask = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(456, ask.requestCode);
        assertArrayEquals(camera, ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        Images.instance.onRequestPermissionsResult(456, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        // A denial only shows a toast, and no capture is started.
        assertNull(shadowOf(game).peekNextStartedActivityForResult());

        // The permission is granted to the app as well as reported in the callback, so any later
        // check of it by the plug-in agrees.
        shadowOf(game.getApplication()).grantPermissions(camera);
        Images.instance.onRequestPermissionsResult(456, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult capture = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(Uri.parse("content://com.welrobex.androidtools.provider/files/photo.jpg"),
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Only the two grant bits are masked out, so other flags the plug-in sets do not matter.
        assertEquals(grants, capture.intent.getFlags() & grants);

        // The camera app writes to the EXTRA_OUTPUT file, so the photo is written here and the
        // result carries no data.
        writeImage(photo, 80, 60);
        shadowOf(game).receiveResult(capture.intent, Activity.RESULT_OK, null);

        assertEquals("UnitySendMessage(MonkeyTools, OnImageReceived, " + photo.getPath() + ")", awaitUnityMessage());
        // 80x60 with a limit of 40 scales by 0.5 to 40x30.
        assertSize(40, 30, BitmapFactory.decodeFile(photo.getPath()));
    }

    @Test
    public void aPhotoKeepsItsSizeAtZeroAndAFileWithNoImageSendsNoBitmap() throws Exception {
        installCameraApp();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File photo = new File(game.getFilesDir(), "photo.jpg");

        Images.instance.GetImageFromCamera(photo.getPath(), 0);
        writeImage(photo, 80, 60);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        awaitUnityMessage();
        // A limit of 0 leaves the photo at 80x60.
        assertSize(80, 60, BitmapFactory.decodeFile(photo.getPath()));

        // The log is cleared because awaitUnityMessage returns the first UnityPlayer entry, which
        // would otherwise be the previous message. Deleting the photo leaves nothing to decode.
        ShadowLog.clear();
        photo.delete();
        Images.instance.GetImageFromCamera(photo.getPath(), 0);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("UnitySendMessage(MonkeyTools, OnImageReceived, NOBITMAPRECEIVED)", awaitUnityMessage());
    }

    @Test
    public void rotateBitmapTurnsByTheDegrees() {
        assertSize(20, 40, Images.RotateBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 90));
    }

    private void installCameraApp() {
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit activity intents resolve only to filters with CATEGORY_DEFAULT, so the filter
        // carries it.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
    }

    static void writeImage(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank bitmap as a JPEG, since the tests care only about its size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** The plug-ins send from a background thread through the main looper: idles it until one arrives. */
    static String awaitUnityMessage() throws InterruptedException {
        // Makes up to 100 tries 50 ms apart, about 5 seconds in all, then returns null. Each try
        // first runs the main looper's queued tasks so that posted sends happen.
        for (int tries = 0; tries < 100; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
            if (!sent.isEmpty()) {
                return sent.get(0).msg;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
