/*
 * Tests image printing with PrintManager and PdfDocument replaced by ShadowPrintSpooler and
 * ShadowPdfDocument. PrintImage hands a job to the spooler shadow, which keeps its name, adapter
 * and attributes. spool and write then drive that adapter's onLayout and onWrite as the spooler
 * would, recording the results in fields. The PDF shadow writes each page as a PNG, so the
 * one-page output decodes straight into a Bitmap for pixel checks. startGame also writes a
 * 1000x500 solid red PNG as the image to print.
 */
package com.welrobex.androidtools;

import static com.welrobex.androidtools.ImagesTest.assertSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.telephony.TelephonyManager;

import host.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrintSpooler.class, ShadowPdfDocument.class})
public class PrintingTest {
    private Activity game;
    private File image;
    private PrintDocumentInfo layout;
    // Set by the write callbacks, written on success and failure on error, and null until then.
    private PageRange[] written;
    private CharSequence failure;

    @Before
    public void startGame() throws Exception {
        game = UnityHostExample.startGame();
        image = new File(game.getFilesDir(), "card.png");
        Bitmap red = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void printImageWritesTheImageFittedAndCentredOnOnePage() throws Exception {
        Printing.instance.PrintImage(image.getPath(), "Card", "a4");
        assertEquals("Card", ShadowPrintSpooler.jobName);
        assertEquals(MediaSize.ISO_A4, ShadowPrintSpooler.attributes.getMediaSize());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, ShadowPrintSpooler.attributes.getMinMargins());

        // The output is named .pdf but holds the page as a PNG, so BitmapFactory can read it.
        Bitmap page = BitmapFactory.decodeFile(spool().getPath());

        assertEquals(1, layout.getPageCount());
        assertEquals(1, written.length);
        assertEquals(0, written[0].getStart());
        assertEquals(0, written[0].getEnd());
        // A4 is 595x841 points: the image is drawn 595 wide and 297.5 high, from 271.75 to 569.25.
        assertSize(595, 841, page);
        // Row 272 is the first full row inside the image's 271.75 top, and 568 is the last full
        // row before its 569.25 bottom. Rows 270 and 570 lie outside and stay transparent.
        assertEquals(Color.RED, page.getPixel(0, 272));
        assertEquals(Color.RED, page.getPixel(594, 568));
        assertEquals(0, page.getPixel(297, 270));
        assertEquals(0, page.getPixel(297, 570));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void thePaperIsTheGivenSizeOrTheUsersByNetworkThenLocale() {
        // With a fr-FR locale, a null name gets the default job name, and a named size such as
        // Letter or A4 is used as given.
        assertEquals(MediaSize.NA_LETTER, print(null, "Letter"));
        assertEquals("PrintJob_UnityMonkeysPrinting", ShadowPrintSpooler.jobName);
        assertEquals(MediaSize.ISO_A4, print("", "A4"));
        // auto with no network country gives A4 here, and a network country of ca turns it to
        // Letter.
        assertEquals(MediaSize.ISO_A4, print("Card", "auto"));

        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso("ca");
        assertEquals(MediaSize.NA_LETTER, print("Card", "auto"));

        shadowOf(telephony).setNetworkCountryIso("fr");
        Locale.setDefault(new Locale("en", "US"));
        // With the network country set to fr, a null size and B5 both come out Letter once the
        // default locale is changed.
        assertEquals(MediaSize.NA_LETTER, print("Card", null));
        Locale.setDefault(new Locale("es", "840"));
        assertEquals(MediaSize.NA_LETTER, print("Card", "B5"));
    }

    @Test
    public void anUndecodableImageFailsTheWrite() throws Exception {
        Printing.instance.PrintImage(new File(game.getFilesDir(), "missing.png").getPath(), "Card", "a4");
        spool();
        assertNotNull(failure);
        // An image that cannot be decoded fails the write and reports no pages.
        assertNull(written);

        // The spooler may write again without a new layout: the failed write left no page open.
        failure = null;
        write();
        assertNotNull(failure);
    }

    private MediaSize print(String name, String paperSize) {
        Printing.instance.PrintImage(image.getPath(), name, paperSize);
        return ShadowPrintSpooler.attributes.getMediaSize();
    }

    /** Lays out and writes the job into a file, as the print spooler does. */
    private File spool() throws Exception {
        PrintDocumentAdapter adapter = ShadowPrintSpooler.adapter;
        // Old attributes are passed as null, so the layout is expected to report itself changed.
        adapter.onLayout(null, ShadowPrintSpooler.attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                assertTrue(changed);
                layout = info;
            }
        }, null);
        // The callbacks store into fields that are read right afterwards, so the test expects the
        // adapter to answer before onLayout and onWrite return.
        return write();
    }

    /** Writes the laid out job into a file, as the print spooler does. */
    private File write() throws Exception {
        PrintDocumentAdapter adapter = ShadowPrintSpooler.adapter;
        File pdf = new File(game.getCacheDir(), "print_output.pdf");
        // The descriptor is closed when the try ends, before the file is read back.
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written = pages;
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    failure = error;
                }
            });
        }
        return pdf;
    }
}
