package com.welrobex.androidtools;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

/**
 * Headless fragment. Its startActivity calls throw IllegalStateException unless it is attached,
 * which happens only after the commit in InitiatePlugin executes.
 */
public class Sharing extends Fragment {
    public static final String TAG = "UnityMonkeysSharing";
    public static final String LOGGINGPREFIX = "Sharing: ";

    String gameObjectName;
    public static Context context;
    public static Sharing instance;

    /**
     * Host activity captured in onCreate. Only debug logging reads it, so debug output from a
     * share call needs onCreate to have run.
     */
    private Activity globalContext;

    public static boolean debug = false;

    /**
     * Sets the debug flag before logging so the first message already honours it, then replaces
     * the static instance with a new fragment.
     */
    public static void InitiatePlugin(String gameObjectName, boolean debug) {
        Sharing.debug = debug;
        PrintLog("Start sharing activity (fragment)");
        instance = new Sharing();
        instance.gameObjectName = gameObjectName;
        // commit() is asynchronous; the fragment attaches, and onCreate runs, on a later
        // main-thread pass.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the same object keeps gameObjectName through activity re-creation.
        setRetainInstance(true);
        // Keep a reference to the activity hosting this fragment
        globalContext = getActivity();
        PrintLog("Sharing activity created");
    }

    /**
     * Public so other classes can log under this tag; output appears only while debug is true.
     */
    public static void PrintLog(String message) {
        if (debug) {
            Log.d(TAG, LOGGINGPREFIX + message);
        }
    }

    /**
     * Logs at info level on every call, then calls the named method on the Unity GameObject with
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


    /**
     * Method to start the email intent on android.
     *
     * @param address  Email address to share to
     * @param subject  Subject of the email
     * @param message  Message body of the email
     * @param imgPath  Full path to the image to be add as attachment
     * @param msgTitle Text to use as title for when the chooser is shown
     */
    public void ShareToEmail(String address, String subject, String message, String imgPath, String msgTitle) {
        PrintLog("Starting sharing image via email: " + imgPath);

        // Below Lollipop the method returns without doing anything and without telling Unity or
        // the user.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The outer check skips building these strings at all when debug is off, although
            // PrintLog checks the flag too.
            if (debug) {
                PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
                PrintLog("PackageName: " + UnityPlayer.currentActivity.getApplication().getPackageName());
                PrintLog("Contextglobal: " + globalContext.toString());
                PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
                PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
                PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
                PrintLog("imagePath: " + imgPath);
            }

            // ACTION_VIEW with a mailto: URI targets mail apps. setData clears any type set before
            // it, so the intent ends with the mailto data and no type.
            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            emailIntent.setType("message/rfc822");
            emailIntent.setData(Uri.parse("mailto:"));

            // Each extra is added only when non-empty, so null or "" values add nothing to the
            // intent.
            if (!TextUtils.isEmpty(address)) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            }
            if (!TextUtils.isEmpty(subject)) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!TextUtils.isEmpty(message)) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            }
            if (!TextUtils.isEmpty(imgPath)) {
                // The read grant travels with the intent, so the chosen mail app can open the
                // attachment's content URI.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File file = new File(imgPath);
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for this provider. The authority must equal the package name
                // plus ".provider".
                Uri contentUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getApplication().getPackageName() + ".provider", file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            }

            // A null msgTitle gives the chooser the system's default title.
            startActivity(Intent.createChooser(emailIntent, msgTitle));
        }
    }

    /**
     * Method to share an image using an intent call.
     *
     * @param imgPath         Full path to the image file to share
     * @param msg             Message to share
     * @param msgTitle        Message header to use in the popup that shows the different sharing targets
     * @param androidPackageName If target app has to be started directly
     */
    public void ShareImage(String imgPath, String msg, String msgTitle, String androidPackageName) {
        PrintLog("Start Sharing Image");

        // An empty or null path is only logged; nothing is reported to Unity or the user.
        if (TextUtils.isEmpty(imgPath)) {
            PrintLog("Empty imagePath. Please provide a full path to the image");
            return;
        }

        // Debug data
        if (debug) {
            PrintLog("Parameter imagePath: " + imgPath);
            PrintLog("Parameter msg: " + msg);
            PrintLog("Parameter chooseHeader: " + msgTitle);
            PrintLog("Parameter packageName: " + androidPackageName);
            PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
            PrintLog("PackageName according to Android: " + UnityPlayer.currentActivity.getApplication().getPackageName());
            PrintLog("Contextglobal: " + globalContext.toString());
            PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
            PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("imagePath: " + imgPath);
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Get the mimetype
        String mimetype = GetImageIntentType(imgPath);
        shareIntent.setType(mimetype);

        if (!TextUtils.isEmpty(msg)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        }

        if (!TextUtils.isEmpty(androidPackageName)) {
            // Setting a package limits the intent to that app. If it is not installed,
            // startActivity finds no target and the share is only logged.
            shareIntent.setPackage(androidPackageName);
        }

        // Android 5.0 (Lollipop) and higher share the image through the FileProvider
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            PrintLog("Send image via FileProvider");
            // Lets whichever app receives the send intent read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File file = new File(imgPath);
            // Must match the authority of the FileProvider declared for this package, or
            // getUriForFile throws.
            String authTarget = UnityPlayer.currentActivity.getApplication().getPackageName() + ".provider";
            Uri contentUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, authTarget, file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            if (TextUtils.isEmpty(androidPackageName)) {
                // No package name specified, present the native share popup
                Intent chooser = Intent.createChooser(shareIntent, msgTitle);
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Also grantUriPermission to all
                List<ResolveInfo> resInfoList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

                // Each package that resolves the chooser intent gets read and write grants on the
                // URI. Grants made with grantUriPermission last until they are revoked.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    UnityPlayer.currentActivity.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                startActivity(chooser);
            } else {
                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, LOGGINGPREFIX + "No app to share the image with: " + androidPackageName);
                }
            }
        } else {
            PrintLog("Send image without Fileprovider");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imgPath));
            if (TextUtils.isEmpty(androidPackageName)) {
                // No package name specified, present the native share popup
                startActivity(Intent.createChooser(shareIntent, msgTitle));
            } else {
                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, LOGGINGPREFIX + "No app to share the image with: " + androidPackageName);
                }
            }
        }
    }

    /**
     * Possible data types:
     * image/*
     * image/jpeg
     * image/png
     *
     * @param imgPath
     * @return data type of image based on an image path
     */
    private String GetImageIntentType(String imgPath) {
        // Get file extension
        String mimetype = "";
        // Lower-cases the path, wraps it as a file URI and takes the text after the last dot.
        // Example: "/data/Shot.PNG" gives "png"; "photo.jpeg" gives "jpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imgPath.toLowerCase())).toString());
        switch (extension) {
            case "png":
                mimetype = "image/png";
                break;
            case "jpg":
                mimetype = "image/jpeg";
                break;
            default:
                mimetype = "image/*";
                break;
        }
        return mimetype;
    }


    /**
     * Sends plain text. Unlike ShareImage, it always wraps the intent in a chooser, even when a
     * package is named, so a named but missing package does not raise ActivityNotFoundException.
     */
    public void ShareText(String msg, String msgTitle, String androidPackageName) {
        PrintLog("Start Sharing Image");
        if (debug) {
            PrintLog("Parameter msg: " + msg);
            PrintLog("Parameter packageName: " + androidPackageName);
            PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
            PrintLog("PackageName according to Android: " + UnityPlayer.currentActivity.getApplication().getPackageName());
            PrintLog("Contextglobal: " + globalContext.toString());
            PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
            PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");

        // A null or empty msg leaves EXTRA_TEXT unset, so the target app receives no text.
        if (!TextUtils.isEmpty(msg)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        }

        if (!TextUtils.isEmpty(androidPackageName)) {
            // Limits the chooser's targets to apps in that one package.
            shareIntent.setPackage(androidPackageName);
        }

        startActivity(Intent.createChooser(shareIntent, msgTitle));
    }


}
