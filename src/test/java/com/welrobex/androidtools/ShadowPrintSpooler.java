package com.welrobex.androidtools;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the print spooler behind PrintManager: print keeps the job's name, adapter and
 * attributes, for a test to drive the adapter as the spooler would.
 */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    /**
     * These hold only the latest print call; each call overwrites them.
     */
    static String jobName;
    static PrintDocumentAdapter adapter;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        jobName = printJobName;
        adapter = documentAdapter;
        attributes = printAttributes;
        // No PrintJob is created here, so null is returned.
        return null;
    }
}
