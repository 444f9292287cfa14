package com.welrobex.androidtools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Android's PDF renderer, which Robolectric lacks: a page's Canvas draws into a
 * bitmap of the page's size, a page must be finished before the next starts, and writeTo writes
 * each finished page as a PNG.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        // PdfDocument has the same rule: one page open at a time.
        if (current != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        current = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        // Page's constructor is not public, so it is called by reflection with the Canvas drawing
        // into the bitmap.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Keeps whichever bitmap is open, whatever page is passed.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) {
        for (Bitmap page : pages) {
            // Several pages would be written as PNGs back to back. The tests print one page.
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The finished pages are kept after close.
     */
    @Implementation
    protected void close() {
    }
}
