/*
 * Fetches a picture from the gallery or the camera, shrinks it so its longer side fits a limit,
 * writes it as a JPEG to a path the caller gives, and passes that path to Unity. InitiatePlugin
 * creates the instance and attaches it to Unity's current activity. GetImageFromGallery and
 * GetImageFromCamera store filePath and maxImageSize in instance fields and start a system
 * activity; onActivityResult reads the same fields when the result comes back. The camera route
 * checks the camera permission first, and after a grant onRequestPermissionsResult calls
 * GetImageFromCamera again with the stored values. StartUnityWithMessage delivers results by
 * relaunching the app, waiting on a background thread until Unity is up, then sending the message
 * on the UI thread.
 */
package com.welrobex.androidtools;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Images extends Fragment {

    public static final String LOGGINGPREFIX = "Images: ";

    /**
     * Replaced by a new fragment on each InitiatePlugin call; Unity calls the instance methods
     * through this reference.
     */
    public static Images instance;
    /**
     * Set in onCreate only on API 23 and later; permissionAvailable and the FileProvider authority
     * read it, and both are reached only inside GetImageFromCamera's API 23 branch.
     */
    public static Context context;

    /**
     * Gates PrintLog only; SendUnityMessage and the waiting thread in StartUnityWithMessage write
     * to logcat regardless.
     */
    public static boolean debug = false;

    public static final String TAG = "UnityMonkeysImages";
    /**
     * Target object for SendUnityMessage; StartUnityWithMessage takes its target as an argument
     * instead.
     */
    String gameObjectName;


    /**
     * Set by InitiatePlugin and never cleared in this class; the polling thread in
     * StartUnityWithMessage waits until it is true.
     */
    public static boolean isInitialized = false;


    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; they must stay
     * distinct so each result reaches the right branch.
     */
    private static final int GALLERY_REQUEST_CODE = 123;
    private static final int CAMERA_REQUEST_CODE = 234;

    private static final int CAMERA_PERMISSION_REQUEST_CODE = 456;

    /**
     * Host activity captured in onCreate; supplies the content resolver, package manager and
     * runOnUiThread for result handling.
     */
    private Activity globalContext;

    /**
     * Output path kept between starting the picker or camera and onActivityResult; for the camera
     * it also receives the full-size capture, which the resized JPEG then overwrites.
     */
    private String filePath;

    /**
     * Limit in pixels for the longer side; zero or less turns resizing off in ResizeToMaxSize.
     */
    private int maxImageSize;

    /**
     * Must run before any instance method is used; commit() only schedules the transaction, so
     * onCreate, which sets globalContext and context, runs later on the UI thread.
     */
    public static void InitiatePlugin(String inputGameObjectName, boolean debugOn){
        Images.debug = debugOn;

        PrintLog("Start images activity (fragment)");
        PrintLog("Start images activity Set plugin name: " + inputGameObjectName);

        instance = new Images();
        instance.gameObjectName = inputGameObjectName;


        // The fragment has no view and is added by tag alone, so it can receive activity results
        // and permission results for Unity's activity.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();

        // plugin is initialized
        isInitialized = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // report to Android that we need to retain this Fragment instance
        setRetainInstance(true);

        // get activity
        this.globalContext = this.getActivity();

        // The framework Fragment gained getContext() in API 23, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = this.getContext();
        }


        PrintLog("Images activity created");
    }

    public static void PrintLog(String message){
        if(debug) {
            Log.i(TAG, LOGGINGPREFIX + message);
        }
    }

    /**
     * Logs the call even with debug off, then sends to the object named at initialisation.
     */
    void SendUnityMessage(String methodName, String message){
        Log.i(TAG, "UnityMonkeysImagesSendUnityMessage(`" + gameObjectName + "`,`" + methodName + "`, `" + message + "`)");
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
    }


    private void ShowToast(String message) {
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }



    private boolean permissionAvailable(String permissionToGet) {
        // Checks against the static context, so onCreate must already have run on an API 23 or
        // later device.
        int permissionCheck = PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA);

        return (permissionCheck==PermissionChecker.PERMISSION_GRANTED);
    }

    private void requestPermission(String permissionToGet, int requestCode) {
        PrintLog("Request Permission " + permissionToGet);

        // The answer arrives in onRequestPermissionsResult with the same requestCode.
        requestPermissions(new String[]{permissionToGet},requestCode);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera permission request is handled; any other code is ignored.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, retry taking the picture
                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    // Retries with the path and size saved by the call that asked for permission;
                    // this time the check passes and the camera intent is launched.
                    GetImageFromCamera(filePath, maxImageSize);
                }
                else {
                    // Unity gets no OnImageReceived callback when permission is denied.
                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }




    /**
     * Saves path and size for onActivityResult, then opens a picker limited to images;
     * EXTRA_MIME_TYPES narrows the choice to JPEG and PNG.
     */
    public void GetImageFromGallery(String inputFilePath, int inputMaxImageSize){
        PrintLog("Get image from Gallery: Path: " + inputFilePath);
        PrintLog("Get image from Gallery: MaxWidth: " + inputMaxImageSize);

        filePath = inputFilePath;
        maxImageSize = inputMaxImageSize;

        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");

        String[] mimeTypes = {"image/jpeg", "image/png"};
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(galleryIntent, GALLERY_REQUEST_CODE);
    }



    public void GetImageFromCamera(String inputFilePath, int inputMaxImageSize){


        // Below API 23 only a toast is shown and nothing is stored or reported to Unity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PrintLog("Get image from Camera: Path: " + inputFilePath);
            PrintLog("Get image from Camera: MaxWidth: " + inputMaxImageSize);

            filePath = inputFilePath;
            maxImageSize = inputMaxImageSize;

            if (permissionAvailable(Manifest.permission.CAMERA)) {
                // Yes we have permission to use camera
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // resolveActivity returns null when no installed app handles image capture; in
                // that case nothing happens and Unity is not notified.
                if (takePictureIntent.resolveActivity(UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager()) != null) {
                    PrintLog("Image yes, packagemanager ready..");
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // The file must exist before the camera app is given a URI to write into.
                        photoFile = createImageFile(filePath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        PrintLog("Image temp file not created!..");
                        return;
                    }
                    PrintLog("Image temp file created?.." + (photoFile != null));
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        PrintLog("Image.. start the CAMERA!");
                        // The camera app writes into a content URI from FileProvider; the
                        // authority is the package name plus ".provider" and must match a provider
                        // declared in the app manifest.
                        Uri photoURI = FileProvider.getUriForFile(UnityPlayer.currentActivity,
                                context.getPackageName() + ".provider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // Lets the camera app write the full-size photo to that URI.
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
                    }
                }
            }
            else
            {
                PrintLog("No permission. Let's try to get the permission");

                requestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_CODE);

            }
        } else
        {
            ShowToast("You will need SDK 23 or higher...");
        }
    }

    /**
     * Makes sure a file exists at the given path and returns a File for it; errors inside are only
     * logged, so null comes back only when the File itself could not be built.
     */
    private File createImageFile(String filePath) throws IOException {

        PrintLog("Creating Temp Image: " + filePath);

        File image = null;

        try {

            image = new File(filePath);

            // The boolean result is ignored, so an existing file is reused and later overwritten
            // by the camera and by saveToInternalStorage.
            image.createNewFile();

        }
        catch (Exception ex) {
            PrintLog("ERROR CREATING FILE: " + this.filePath);
        }

        if(image != null) {
            PrintLog("File created: " + image.getAbsolutePath());
        }

        return image;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        PrintLog("Received activityresult.. " + resultCode);

        // A cancelled or failed pick or capture falls through without any message to Unity.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode){
                case GALLERY_REQUEST_CODE:
                    PrintLog("Received image from gallery... ready for processing.");

                    Uri imageUri;
                    try {
                        //get the uri of the selected image
                        imageUri = intent.getData();
                        // A pick that returns no data URI ends silently.
                        if(imageUri == null)
                        {
                            return;
                        }
                        //Get the image
                        Bitmap bm = MediaStore.Images.Media.getBitmap(globalContext.getContentResolver(), imageUri);
                        // getBitmap decodes the full-size image before any scaling.
                        if(bm == null)
                        {
                            return;
                        }
                        //Resize the image to the maximum given width/height
                        Bitmap resizedimage = ResizeToMaxSize(bm, maxImageSize);
                        // Check the rotation of the image
                        int rotation = this.getRotationFromGallery(imageUri);
                        PrintLog("Image orientation contentresolver: " + rotation);
                        // -1 from a failed lookup and 0 both skip rotation; rotating after the
                        // resize keeps the work small, and for 90, 180 or 270 degrees the longer
                        // side stays within the limit because width and height only swap.
                        if(rotation > 0){
                            // Fix rotating of the image
                            resizedimage = RotateBitmap(resizedimage, rotation);
                        }
                        // write the image to filepath (c# path)
                        saveToInternalStorage(resizedimage, filePath);
                        //'return' the image to Unity C#

                        StartUnityWithMessage("MonkeyTools", "OnImageReceived", filePath);

                    } catch (IOException e) {
                        // IO errors only print a stack trace; Unity gets no callback in this case.
                        e.printStackTrace();
                    }

                    break;
                case CAMERA_REQUEST_CODE:
                    PrintLog("Received image from camera... ready for processing.");
                    try{
                        PrintLog("Received image from camera... try to get image: " + filePath);
                        // The camera wrote the photo to filePath through EXTRA_OUTPUT, so it is
                        // decoded from there; this route applies no orientation correction.
                        Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
                        // A null decode means no usable image was written; Unity is sent a fixed
                        // marker string instead of a path.
                        if(myBitmap == null)
                        {
                            PrintLog("Received image from camera... ERROR. No Bitmap received!");
                            // We didn't get a bitmap..

                            // CALL UNITY WITH ERROR
                            StartUnityWithMessage("MonkeyTools", "OnImageReceived", "NOBITMAPRECEIVED");
                            return;
                        }

                        PrintLog("HEIGHT: " + myBitmap.getHeight());
                        PrintLog("WIDTH: " + myBitmap.getWidth());

                        PrintLog("Saving bitmap to gallery");

                        // Resizing and saving to the same path replaces the original capture with
                        // the scaled JPEG.
                        Bitmap resizedimage = ResizeToMaxSize(myBitmap, maxImageSize);

                        saveToInternalStorage(resizedimage, filePath);

                        StartUnityWithMessage("MonkeyTools", "OnImageReceived", filePath);

                    }catch (Exception e){
                        // Any exception here is only logged, and Unity receives no callback.
                        PrintLog("ERROR PROCESSING IMAGE: " + e.getMessage());
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 90 and replaces any existing file at the path; errors
     * are printed and swallowed, so callers go on to notify Unity either way.
     */
    private void saveToInternalStorage(Bitmap bitmapImage, String filePath){

        if (bitmapImage == null || filePath == null || filePath.isEmpty()) {
            PrintLog("Saving ERROR: Bitmap is NULL or filePath is empty");
            return;
        }


        PrintLog("saving.... file...." + filePath);

        PrintLog("HEIGHT: " + bitmapImage.getHeight());
        PrintLog("WIDTH: " + bitmapImage.getWidth());

        File pictureFile = new File(filePath);
        // try-with-resources closes the stream even when compress or flush throws.
        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resize the bitmap so the largest width/height is not over the max given value
     */
    private static Bitmap ResizeToMaxSize(Bitmap bitmap, int maxImageSize){
        PrintLog("Start resizing");
        // A limit of zero or less means no limit, and the input bitmap itself is returned.
        if(maxImageSize <= 0 || bitmap == null){
            PrintLog("Nothing to do... no resizing..");
            // we do not need to resize...
            return bitmap;
        }
        PrintLog("Get image data");
        final int baseWidth = bitmap.getWidth();
        final int baseHeight = bitmap.getHeight();
        if(baseWidth <= 0 || baseHeight <= 0){
            PrintLog("Nothing to do... no resizing..");
            return bitmap;
        }

        PrintLog("Minimum widht/height are ok");
        // Images already within the limit on both sides are returned unchanged, never upscaled.
        if(baseWidth <= maxImageSize && baseHeight <= maxImageSize) {
            PrintLog("Nothing to do... no resizing..");
            return bitmap;
        }

        PrintLog("Too large, let's resize it...");

        // The scale comes from the longer side: 4000x3000 with a limit of 1000 gives factor 4.0
        // and a 1000x750 result.
        final float currentMaxSize = (baseWidth>baseHeight) ? (float)baseWidth : baseHeight;

        final float resizeFactor = currentMaxSize / maxImageSize;

        PrintLog("Resizefactor: " + resizeFactor);

        // Flooring can take a fraction of a pixel off a side: 3000x2000 at a limit of 1000 gives
        // factor 3.0, so 2000/3 = 666.67 becomes 666.
        final int resizedWidth = (int)Math.floor(baseWidth/resizeFactor);
        final int resizedHeight = (int)Math.floor(baseHeight/resizeFactor);

        // filter=true smooths the downscale; a new bitmap is returned.
        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
    }


    /**
     * Reads the MediaStore ORIENTATION column, in degrees, for the picked URI; returns -1 when the
     * query gives no row or throws, which the caller treats as no rotation.
     */
    private int getRotationFromGallery(Uri imageUri){
        // The projection is the columns we want returned from our query
        String[] projection = {MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = null;
        try {
            cursor = UnityPlayer.currentActivity.getContentResolver().query(imageUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(projection[0]));
            }
        } catch (Exception ex){
            PrintLog("Error getRotationFromGallery: " + ex.getMessage());
        } finally {
            // The finally block also closes the cursor after the early return inside try.
            if(cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Rotate the bitmap with degrees
     */
    public static Bitmap RotateBitmap(Bitmap inputBitmap, float rotation){
        // createBitmap with the matrix sizes the output to the rotated bounds, so 90 degrees turns
        // 800x600 into 600x800.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);
    }

    /**
     * Brings the app's launch activity forward, then polls once per second on a new thread until
     * UnityPlayer.currentActivity is set and InitiatePlugin has run, then sends the message on the
     * UI thread of the activity captured in onCreate.
     */
    private void StartUnityWithMessage(final String GameobjectName, final String methodName, final String messageToSend){
        PrintLog("***** Start UNITY.....");
        PrintLog("***** Message to send....." + messageToSend);

        final String packageName = this.globalContext.getPackageName();
        Intent launchIntent = this.globalContext.getPackageManager().getLaunchIntentForPackage(packageName);
        this.startActivity(launchIntent);

        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "Waiting till unity player is ready..");
                // There is no timeout; the thread keeps sleeping as long as either condition
                // fails.
                while(UnityPlayer.currentActivity == null || !isInitialized){
                    try {
                        Thread.sleep(1 * 1000);
                        Log.i(TAG, "Unity player is still NOT ready.......");
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    Log.i(TAG, "Unity player is ready....");
                }

                // UnitySendMessage is called on the UI thread through the activity captured in
                // onCreate, not through Unity's current activity.
                globalContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.i(TAG, "Unity is ready, sending event: " + GameobjectName + "." + methodName + "(" + messageToSend + ")");

                        // Any null or empty argument, including an empty path, drops the message
                        // without logging why.
                        if (GameobjectName == null || GameobjectName.isEmpty() || methodName == null || methodName.isEmpty() || messageToSend == null || messageToSend.isEmpty() || UnityPlayer.currentActivity == null) {
                            return;
                        }

                        try {

                            UnityPlayer.UnitySendMessage(GameobjectName, methodName, messageToSend);

                        } catch (Exception ex) {
                            Log.i(TAG, "Error starting Unity. " + ex.getMessage());
                        }
                    }
                });
            }
        });

        backgroundThread.start();
    }
}
