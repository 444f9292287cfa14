/*
 * Robolectric tests that call each share method on Sharing.instance and check the intents the game
 * activity then starts. Before each test a new game activity is started and the card's path in its
 * files directory is computed. Each test triggers a share, then takes the next started intent from
 * the activity's shadow. For chooser-based shares, the helper at the end checks the chooser's
 * title and returns the share intent wrapped inside it.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import host.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Content URI expected for card.png in the files directory; EXTRA_STREAM is compared against
     * it.
     */
    private static final Uri CARD = Uri.parse("content://com.welrobex.androidtools.provider/files/card.png");

    private Activity game;
    private String card;

    @Before
    public void startGame() {
        game = UnityHostExample.startGame();
        // This path is what the share methods receive; they are expected to turn it into CARD.
        card = new File(game.getFilesDir(), "card.png").getPath();
    }

    @Test
    public void shareToEmailOpensAChooserAroundAMailWithTheFilledFields() {
        Sharing.instance.ShareToEmail("friend@example.com", "Hello", "See my card", card, "Send mail");
        Intent mail = chooser("Send mail");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[]{"friend@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See my card", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(CARD, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without this flag the receiving app could not open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // An empty recipient, text and path plus a null subject give a mail intent with no extras
        // at all, so blank fields are left out rather than stored as empty values.
        Sharing.instance.ShareToEmail("", null, "", "", "Send mail");
        assertNull(chooser("Send mail").getExtras());
    }

    @Test
    public void shareImageOpensAChooserAroundTheImage() {
        Sharing.instance.ShareImage(card, "My card", "Share card", null);
        Intent share = chooser("Share card");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals("My card", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(CARD, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareImageGoesStraightToAGivenPackageTypedByItsExtension() {
        // An empty path starts nothing.
        Sharing.instance.ShareImage("", "My card", "Share card", null);
        assertNull(shadowOf(game).getNextStartedActivity());

        // Given a package, the intent is started directly without a chooser. The uppercase ".JPG"
        // still gives image/jpeg, and the empty text leaves EXTRA_TEXT unset.
        Sharing.instance.ShareImage(new File(game.getFilesDir(), "photo.JPG").getPath(), "", "Share", "com.whatsapp");
        Intent direct = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.whatsapp", direct.getPackage());
        assertEquals("image/jpeg", direct.getType());
        assertFalse(direct.hasExtra(Intent.EXTRA_TEXT));

        Sharing.instance.ShareImage(new File(game.getFilesDir(), "anim.gif").getPath(), "", "Share", "com.whatsapp");
        assertEquals("image/*", shadowOf(game).getNextStartedActivity().getType());

        // With this setting, starting an intent that no installed activity handles fails, so the
        // absent package leads to no started activity.
        shadowOf(game.getApplication()).checkActivities(true);
        Sharing.instance.ShareImage(card, "", "Share", "com.example.absent");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void shareTextOpensAChooserAroundTheTextLimitedToAGivenPackage() {
        // Unlike ShareImage, ShareText still wraps the intent in a chooser even when given a
        // package, and sets that package on the inner intent.
        Sharing.instance.ShareText("Play with me", "Share text", "com.whatsapp");
        Intent text = chooser("Share text");
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("Play with me", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.whatsapp", text.getPackage());
    }

    /** The share intent inside the chooser that the fragment started. */
    private Intent chooser(String title) {
        // Each call removes one intent from the shadow's queue of started activities.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
