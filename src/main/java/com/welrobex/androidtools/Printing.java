/*
 * Prints an image file from a Unity game on Android through the system print service.
 * InitiatePlugin creates the fragment, stores the Unity object name and attaches the fragment to
 * Unity's current activity. PrintImage is then called on that static instance. PrintImage decodes
 * the file into a mutable bitmap, maps the paper-size text to a media size and passes both to
 * PrintImageToPrinter, which falls back to a locale-based size and starts a print job with an
 * ImagePrintAdapter. The adapter builds a one-page PDF in onLayout, and in onWrite it scales the
 * bitmap to fit that page, centred, and writes the PDF to the printer's descriptor.
 */
package com.welrobex.androidtools;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Fragment added without a container view; callers reach PrintImage through the static instance
 * that InitiatePlugin sets.
 */
public class Printing extends Fragment {
    public static final String TAG = "UnityMonkeysPrinting";
    public static final String LOGGINGPREFIX = "Printing: ";

    /**
     * Target of SendUnityMessage; only InitiatePlugin assigns it.
     */
    String gameObjectName;
    /**
     * Context handed to each ImagePrintAdapter, which builds its PrintedPdfDocument from it; this
     * class reads it but never assigns it.
     */
    public static Context context;
    public static Printing instance;

    /**
     * Gates PrintLog output only; the error log in onWrite and the info log in SendUnityMessage
     * ignore it.
     */
    public static boolean debug = false;

    /**
     * Must run before PrintImage. It sets the debug flag first so its own log line already honours
     * it, then replaces the static instance with a new fragment.
     */
    public static void InitiatePlugin(String gameObjectName, boolean debug) {
        Printing.debug = debug;
        PrintLog("Start printing activity (fragment)");
        instance = new Printing();
        instance.gameObjectName = gameObjectName;
        // commit() is asynchronous, so the fragment attaches and onCreate runs on a later
        // main-thread pass; PrintImage uses nothing that onCreate sets.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same fragment object across activity re-creation, so the static instance and
        // gameObjectName stay valid after, for example, a rotation.
        setRetainInstance(true);
        PrintLog("Printing activity created");
    }

    // This one is private because we set the guard in this class
    private static void PrintLog(String message) {
        if (debug) {
            Log.d(TAG, LOGGINGPREFIX + message);
        }
    }

    /**
     * Logs at info level on every call, then invokes the named method on the Unity GameObject with
     * one string argument.
     */
    void SendUnityMessage(String functionName, String message) {
        // Debug
        Log.i(TAG, TAG + "SendUnityMessage(`" + functionName + "`, `" + message + "`)");
        UnityPlayer.UnitySendMessage(gameObjectName, functionName, message);
    }

    // Show long toast text at the bottom of the screen
    private void ShowToast(final String message) {
        final Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }


    // ------------ PRINTING ------------ //
    public void PrintImage(String filePath, String documentName, String paperSize) {
        // Printing requires Android 6.0 (SDK 23) or higher
        if (DeviceInfo.DeviceSDK() < Build.VERSION_CODES.M) {
            // The toast tells the player why nothing printed; no print job is started below SDK
            // 23.
            PrintLog("SDK 23 or higher needed for printing (Android 6)");
            ShowToast("SDK 23 or higher needed for printing (Android 6)");
            return;
        }

        PrintLog(String.format("Printing filepath: %s", filePath));

        // Null or empty names get a fixed default, because the name labels the job in the system
        // print queue.
        if (documentName == null || documentName.isEmpty()) {
            documentName = "PrintJob_UnityMonkeysPrinting";
        }

        // Null ends up in the default branch below like any unrecognised value, leaving mediaSize
        // null.
        if (paperSize == null) {
            paperSize = "auto";
        }
        PrintAttributes.MediaSize mediaSize;

        // Matching is case-insensitive, so "a4" or "Letter" match. Any other value, such as "auto"
        // or "A3", gives null, which PrintImageToPrinter later replaces with the locale-based
        // size.
        switch (paperSize.toUpperCase()) {
            case "A4":
                mediaSize = PrintAttributes.MediaSize.ISO_A4;
                break;
            case "LETTER":
                mediaSize = PrintAttributes.MediaSize.NA_LETTER;
                break;
            default:
                mediaSize = null;
                break;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable because onWrite wraps the bitmap in a Canvas, and a Canvas cannot be built on an
        // immutable bitmap.
        options.inMutable = true;

        // Build a bitmap from the provided image path
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // Start creating the printer job
        PrintImageToPrinter(UnityPlayer.currentActivity, bitmap, documentName, mediaSize);
    }

    // Gest papersize based on user country setting
    private PrintAttributes.MediaSize GetUserPaperSize() {
        // Get network locale
        String telephoneLocale = DeviceInfo.instance.GetTelephoneNetworkProviderCountry();
        // The network country is checked first, so a US or Canadian network picks Letter even when
        // the device locale says otherwise. This value is not upper-cased first, so only exact
        // "US" or "CA" match.
        if ("US".equals(telephoneLocale) || "CA".equals(telephoneLocale)) {
            return PrintAttributes.MediaSize.NA_LETTER;
        }

        // Get device locale
        String deviceLocale = Locale.getDefault().getCountry();

        // Upper-cased so a lowercase country code still matches the checks below.
        if (deviceLocale != null) deviceLocale = deviceLocale.toUpperCase();

        //	US - United States
        //	CA - Canda
        //  840 - United States (numeric)
        //  124 - Canada (numeric)
        if ("US".equals(deviceLocale) || "CA".equals(deviceLocale)) return PrintAttributes.MediaSize.NA_LETTER;
        if ("840".equals(deviceLocale) || "124".equals(deviceLocale)) return PrintAttributes.MediaSize.NA_LETTER;

        // Use A4 by default
        return PrintAttributes.MediaSize.ISO_A4;
    }


    /**
     * Resolves the final media size and opens the system print dialog. print() returns at once;
     * the framework then calls the adapter's onLayout and onWrite.
     */
    private void PrintImageToPrinter(Activity activity, Bitmap bitmap, String docName, PrintAttributes.MediaSize mediaSize) {
        // The activity that must be passed has to be the Unity activity
        PrintLog("Initialize printmanager");
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

        PrintLog("Determine media (paper) size");
        // Null means no recognised size was given. For example, "auto" with a French device locale
        // and a non-US network ends here as ISO_A4.
        if (mediaSize == null) {
            mediaSize = GetUserPaperSize();
        }
        PrintLog("Media/papersize set to: " + mediaSize.toString());

        // These attributes only preselect options in the print dialog; the user can still change
        // them, and onLayout receives the final ones.
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(mediaSize);
        // Requests no minimum margins, so the page canvas covers the whole media size.
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        PrintLog("Initiate printing the bitmap");
        printManager.print(docName, new ImagePrintAdapter(context, bitmap), builder.build());
    }

    /**
     * Single-page adapter. onLayout creates the PDF document and onWrite draws into it, so onWrite
     * depends on an earlier onLayout having set mDocument.
     */
    public class ImagePrintAdapter extends PrintDocumentAdapter {
        /**
         * Created in each onLayout. On the write path it is closed and set to null once writing is
         * attempted.
         */
        private PrintedPdfDocument mDocument;
        private Bitmap mBitmap;
        private Context mContext;

        public ImagePrintAdapter(Context context, Bitmap bitmap) {
            PrintLog("ImagePrintAdapter initalized");
            mContext = context;
            mBitmap = bitmap;
        }

        /**
         * The framework calls this again whenever print options change, and each call replaces the
         * previous document with one matching the new attributes.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            PrintLog("ImagePrintAdapter setup layout and create PDF");
            // Create a new PdfDocument with the requested page attributes
            mDocument = new PrintedPdfDocument(mContext, newAttributes);

            // Respond to cancellation request
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // The image is always printed on a single page
            int pages = 1;

            // Return print information to print framework
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder("print_output.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages)
                    .build();
            // Content layout reflow is complete
            callback.onLayoutFinished(info, true);
        }

        /**
         * Ignores the requested page ranges and always renders page 0. On success it reports the
         * range 0..0.
         */
        @Override
        public void onWrite(PageRange[] pages,
                            ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            PrintLog("ImagePrintAdapter add PDF page");
            // Start the current page
            PdfDocument.Page page = mDocument.startPage(0); // For if we would add al the pages from pages[]

            int pageWidth = page.getInfo().getPageWidth();
            int pageHeight = page.getInfo().getPageHeight();
            PrintLog("Page Height: " + pageHeight);
            PrintLog("Page Width: " + pageWidth);

            // Check that the bitmap does not only contain 0 pixels
            if (mBitmap == null || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0) {
                // The print job fails here; the started page is finished, so a later write can start
                // a page again.
                Log.e(TAG, LOGGINGPREFIX + "Print onWrite Bitmap empty");
                mDocument.finishPage(page);
                // The document stays open on this path. Only a following onLayout replaces it.
                callback.onWriteFailed("Print onWrite Bitmap empty");
            } else {
                // Draw the canvas
                Canvas mCanvas = new Canvas(mBitmap);

                // Calculate scaling of the page vs. the bitmap
                Rect bounds = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                // Drawing targets the PDF page's canvas, whose size matches the chosen media.
                Canvas canvas = page.getCanvas();
                canvas.setDensity(150);

                float pageWidthScale = (float) canvas.getWidth() / bounds.width();
                float pageHeightScale = (float) canvas.getHeight() / bounds.height();
                // The smaller factor fits the whole image on the page and keeps its aspect ratio.
                // Example: a 1000x500 bitmap on a 595x842 page gives 0.595 and 1.684, so scale is
                // 0.595 and the image is drawn 595 wide by 297.5 high.
                float scale = Math.min(pageWidthScale, pageHeightScale);
                PrintLog("Page scale: " + scale);

                // Calculate margins
                float mleft = (canvas.getWidth() / 2F) - (bounds.width() * scale) / 2F;
                float mtop = (canvas.getHeight() / 2F) - (bounds.height() * scale) / 2F;
                float mright = (canvas.getWidth() / 2F) + (bounds.width() * scale) / 2F;
                float mbottom = (canvas.getHeight() / 2F) + (bounds.height() * scale) / 2F;

                // The destination rectangle for the scaled bitmap, not a set of margin widths.
                RectF margins = new RectF(mleft, mtop, mright, mbottom);
                PrintLog("Page margins: " + margins);

                PrintLog("Add bitmap to PDF");
                canvas.drawBitmap(mBitmap, bounds, margins, null);
                // The page must be finished before writeTo, which writes only finished pages.
                mDocument.finishPage(page);


                try {
                    mDocument.writeTo(new FileOutputStream(
                            destination.getFileDescriptor()));
                } catch (IOException e) {
                    // The failure is reported, and the finally block still closes the document, so
                    // onWriteFinished is not reached.
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    // After this, another onWrite needs a fresh onLayout first, because mDocument
                    // stays null until it is rebuilt.
                    mDocument.close();
                    mDocument = null;
                }
                callback.onWriteFinished(new PageRange[]{
                        new PageRange(0, 0)
                });
            }
        }
    }
}
