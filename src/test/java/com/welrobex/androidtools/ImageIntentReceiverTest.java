/*
 * Drives the receiver activity that takes images shared to the app with ACTION_SEND. Each test
 * builds it through Robolectric with a file URI in EXTRA_STREAM. It then checks the saved file,
 * the relaunch of the game and the message sent to Unity. awaitUnityMessage and assertSize come
 * from ImagesTest, and ResizeToFitSquareTexture is also tested on its own.
 */
package com.welrobex.androidtools;

import static com.welrobex.androidtools.ImagesTest.assertSize;
import static com.welrobex.androidtools.ImagesTest.awaitUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import host.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ImageIntentReceiverTest {
    private Activity game;

    @Before
    public void startGame() {
        game = UnityHostExample.startGame();
    }

    @Test
    public void aSharedImageIsFittedToTheScreenSavedAndSentToTheGame() throws Exception {
        // Robolectric's screen is smaller than 1024 pixels, so the image is fitted to 1024.
        File shared = new File(game.getCacheDir(), "holiday.jpg");
        ImagesTest.writeImage(shared, 1600, 800);

        // setup runs the receiver's create, start and resume, which begin the handling of the
        // shared stream; the message to Unity is awaited separately.
        ImageIntentReceiver receiver = Robolectric.buildActivity(ImageIntentReceiver.class, share("image/jpeg", shared)).setup().get();

        String saved = new File(game.getFilesDir(), "SharedImage.jpg").getPath();
        // The receiver hands control back to the game's activity, the one that startGame registers
        // as launcher.
        assertEquals(game.getComponentName(), shadowOf(receiver).getNextStartedActivity().getComponent());
        assertEquals("UnitySendMessage(MonkeyTools, OnImageReceived, " + saved + ")", awaitUnityMessage());
        assertSize(1024, 512, BitmapFactory.decodeFile(saved));
    }

    @Test
    public void aStreamWithNoImageSendsNoValidImageAndOtherIntentsNothing() throws Exception {
        File text = new File(game.getCacheDir(), "notes.jpg");
        try (FileWriter out = new FileWriter(text)) {
            out.write("not an image");
        }

        ImageIntentReceiver other = Robolectric.buildActivity(ImageIntentReceiver.class, share("text/plain", text)).setup().get();
        // A text/plain share is not treated as an image, so no activity is started.
        assertNull(shadowOf(other).getNextStartedActivity());

        Robolectric.buildActivity(ImageIntentReceiver.class, share("image/jpeg", text)).setup();
        assertEquals("UnitySendMessage(MonkeyTools, OnImageReceived, NOVALIDIMAGERECEIVED)", awaitUnityMessage());
    }

    @Test
    public void resizeToFitSquareTextureFitsTheLongerSideAndKeepsTheRatio() {
        // 4000x3000 into 2048: the longer side becomes 2048 at a scale of 0.512, and 3000 times
        // 0.512 gives 1536.
        assertSize(2048, 1536, ImageIntentReceiver.ResizeToFitSquareTexture(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888), 2048));

        Bitmap within = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // An image already within the limit, or a limit of 0, returns the very same Bitmap rather
        // than a copy.
        assertSame(within, ImageIntentReceiver.ResizeToFitSquareTexture(within, 300));
        assertSame(within, ImageIntentReceiver.ResizeToFitSquareTexture(within, 0));
        assertNull(ImageIntentReceiver.ResizeToFitSquareTexture(null, 2048));
    }

    private static Intent share(String type, File file) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }
}
