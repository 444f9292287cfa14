/*
 * Receives an image shared to the app through an ACTION_SEND intent and loads it as a bitmap. The
 * bitmap is fitted to a size chosen from the display, the gallery orientation is applied, and the
 * result is written as a JPEG to the app's private files directory, whose path is handed to a
 * Unity game object. onCreate drives the path: ReceiveIntentViaContentResolver decodes, resizes
 * and rotates, saveToInternalStorage writes the file, and StartUnityWithMessage launches the app
 * and delivers the path or a failure string once Unity reports ready. Logger output follows the
 * debug flag of Images.
 */
package com.welrobex.androidtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.loader.content.CursorLoader;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageIntentReceiver extends Activity{
	/**
	 * Target object and method for UnitySendMessage; the string payload is either the saved file
	 * path or one of the failure strings.
	 */
	final String gameObjectName = "MonkeyTools";
	final String methodName = "OnImageReceived";
	/**
	 * Longest-edge limits chosen by GetMaxSize: 2048 for displays with a side of at least 1024
	 * pixels, and 1024 otherwise.
	 */
	private int maxSize = 2048;
	private int minSize = 1024;
	private Uri imageUri;
	private Bitmap bitmap;
    private String filename="SharedImage.jpg";
    /**
     * Sent to Unity instead of a path when no bitmap could be decoded.
     */
    private final String messageFailed = "NOVALIDIMAGERECEIVED";
	
    /**
     * Scales the bitmap so its longer edge equals minimumTextureSize while keeping the aspect
     * ratio, but only when one edge exceeds that size. For example, 4000x3000 with 2048 gives a
     * factor of 1.953125 and a result of 2048x1536. A null bitmap, a non-positive size or an image
     * already within bounds is returned as the same object.
     */
    public static Bitmap ResizeToFitSquareTexture(Bitmap myBitmap, int minimumTextureSize)
    {
   	 	Logger("Start resizing");
    	if(minimumTextureSize > 0 && myBitmap != null)
    	{
   	 		Logger("Get image data");
			int imageWidth = myBitmap.getWidth();
			int imageHeight = myBitmap.getHeight();
			if(imageWidth > 0 && imageHeight > 0)
			{
				Logger("Minimum widht/height are ok");
				 if(imageWidth > minimumTextureSize || imageHeight > minimumTextureSize)
				 {
					 Logger("Too large, let's resize it...");
					 //Too large... lets resize it...
					 float divideFactor;
					 if(imageWidth > imageHeight)
					 {
						 divideFactor = (float)imageWidth / minimumTextureSize;
					 }
					 else
					 {
						 divideFactor = (float)imageHeight / minimumTextureSize;
					 }
					 Logger("Resizefactor: " + divideFactor);
	
					 return Bitmap.createScaledBitmap(myBitmap, (int) Math.floor(imageWidth / divideFactor), (int) Math.floor(imageHeight / divideFactor), true);
				 }
			}
    	}
		Logger("Nothing to do... no resizing..");
		return myBitmap;
    }
    
    private static void Logger(String value){
		if(Images.debug){
			Log.i("UnityMonkeyTools", value);
		}
	}
    

    /**
     * Returns null when the stream is null, either bound is zero, the MIME type lacks "image/" or
     * decoding fails. Any exception is logged, and whatever bitmap had been produced so far is
     * returned, which may be null.
     */
    private Bitmap ReceiveIntentViaContentResolver(Intent intent)
    {
		Logger("ReceiveIntentViaContentResolver");
		Bitmap bitmapFromResolver = null;
    	ShareCompat.IntentReader intentReader;
    	try
    	{
			intentReader = ShareCompat.IntentReader.from( this );
			Uri uri = intentReader.getStream();
			InputStream inputStream = getContentResolver().openInputStream(uri);
			if (inputStream == null) {
				Logger("inputstream == null");
				return null;
			}
	
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Bounds-only decoding reads width, height and MIME type without allocating pixels, so
			// the dimensions can be checked before a full decode.
			op.inJustDecodeBounds = true;       
			BitmapFactory.decodeStream(inputStream, null, op);
			inputStream.close();
			
			int imageWidth = op.outWidth;
			int imageHeight = op.outHeight;
			Logger("IMAGE OUTWIDTH: " + imageWidth);
			Logger("IMAGE OUTHEIGHT: " + imageHeight);
			
			String mtype = op.outMimeType;
			Logger("IMAGE MIMETYPE: " + mtype);
			
			
			
	        if((imageHeight==0) || (imageWidth==0) || !mtype.contains("image/"))
	        {
				Logger("IMAGE HAS NO WIDTH OR HEIGHT");
				return null;
	        }
	        else
	        {
				// The first decode has consumed the stream, so the shared content is opened a
				// second time for the real decode.
				intentReader = ShareCompat.IntentReader.from( this );
				Uri imageUri = intentReader.getStream();
				inputStream = getContentResolver().openInputStream(imageUri);
	        	bitmapFromResolver = BitmapFactory.decodeStream(inputStream);
	        	inputStream.close();
	        	
	        	if (bitmapFromResolver == null)
	    		{
	    			Logger("bitmap == null");
	            	return bitmapFromResolver;
	            	
	    		}
	    		else
	    		{
	            	Logger("INTENT IMAGE HEIGHT: " + bitmapFromResolver.getHeight());
	            	Logger("INTENT WIDTH: " + bitmapFromResolver.getWidth());
	        	
	            	int requiredSize = GetMaxSize();
	            	// Fits the longer edge to the display-dependent limit before rotation, so the
	            	// rotation works on the smaller bitmap.
	            	bitmapFromResolver = ResizeToFitSquareTexture(bitmapFromResolver, requiredSize);
	    		}
	
				int orientation = getRotationFromGallery(imageUri);
				Logger("Image orientation contentresolver: " + orientation);
				// Only positive values rotate; 0 means upright, and -1 means the orientation
				// column could not be read.
				if(orientation > 0)
				{
		        	bitmapFromResolver = Images.RotateBitmap(bitmapFromResolver, orientation);
		        }
	        }
    	} 
    	catch(Exception ex) 
    	{
			Logger("IT WENT WRONG USING SHARECOMPAT: " + ex.getMessage());
    	}
			
		return bitmapFromResolver;
	}
    
    /**
     * Reads the MediaStore orientation column for the URI. It returns -1 when there is no cursor,
     * no first row or an exception, and the finally block closes any cursor that was opened.
     */
    private int getRotationFromGallery(Uri imageUri){
	    Cursor cursor = null;
	    int result = -1;
 
	    String[] columns = {MediaStore.Images.Media.ORIENTATION};
	    try{
	        cursor = getContentResolver().query(imageUri, columns, null, null, null);
	        if (cursor != null && cursor.moveToFirst()){
	            int orientationColumnIndex = cursor.getColumnIndex(columns[0]);
	            result = cursor.getInt(orientationColumnIndex);
	        }
	    }catch (Exception e) {
	    	Logger("Error getRotationFromGallery: " + e.getMessage());
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	    return result;
	}
    
    /**
     * Chooses the texture limit from the default display: a 1080x2340 screen has a side above 1023
     * and gets 2048, while an 800x480 screen gets 1024.
     */
    private int GetMaxSize()
    {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Logger("Display width: " + dm.widthPixels);
		Logger("Display height: " + dm.heightPixels);
		
		if(dm.heightPixels > 1023 || dm.widthPixels > 1023)
		{
			return maxSize;
		}
		else
		{
			return minSize;
		}
    }
    
    private static final String LOG_TAG = "UnityMonkeyTools";
    
    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String dataColumn = null;
		
		try
		{
			final String column = "_data";
			final String[] projection = { column };
		
			Cursor cursor = new CursorLoader(context, uri, projection, null, null, null).loadInBackground();
			if (cursor != null) {
				final int index = cursor.getColumnIndexOrThrow(column);
				cursor.moveToFirst();
				dataColumn = cursor.getString(index);
			}
		}
		catch(Exception ex)
		{
	        Log.e("IMAGERECEIVER", "ERROR GETTING REALPATH");
		}
	    
	    return dataColumn;
	}
    
    @Override
    protected void onStart() {
       super.onStart();
       Logger("CYCLE: OnStart");
       setVisible(true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger("Starting Receiving Intent OnCreate");
        Logger("CYCLE: OnCreate");
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only an ACTION_SEND whose type starts with "image/" is handled; any other intent leaves
        // the activity without sending anything to Unity.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
        	Logger("ACTION SEND INITIATED");
            if (type.startsWith("image/")) {
                Logger("Image is being shared via intent");
            	bitmap = ReceiveIntentViaContentResolver(intent);
            	
        		if(bitmap == null)
        		{
        			StartUnityWithMessage(messageFailed);
        		}
        		else
        		{
        			// Unity receives the saved path, or "ERROR-SAVING" if writing failed.
        			String messageToSend = saveToInternalStorage(bitmap);
        			StartUnityWithMessage(messageToSend);
        		}
           }
        }
    }
    

    /**
     * Brings the app's launcher activity to the front, then waits on a separate thread because
     * Unity may not be running yet; this keeps the polling off the UI thread.
     */
    private void StartUnityWithMessage(String messageToSend)
    {
    	Logger("Start UNITY.....");
    	Logger("Message to send....." + messageToSend);
    	String packageName = getApplicationContext().getPackageName();
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		startActivity(launchIntent);
		
    	new Thread(new Runnable(){
    	    public void run(){
    	        Log.i(LOG_TAG, "Waiting till unity player is ready..");
    	        // Polls once a second until Unity has a current activity and Images.isInitialized
    	        // is true; the wait has no time limit.
    	        while (UnityPlayer.currentActivity == null || !Images.isInitialized)
    	        {
    	            /* Sleep for checking again in a second. */
    	            try {
						Thread.sleep(1000);
						Log.i(LOG_TAG, "Unity player is still NOT ready.......");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    	            Log.i(LOG_TAG, "Unity player is ready....");
    	        }

    	        // Once the wait ends, UnitySendMessage is posted to this activity's UI thread with
    	        // the messageToSend captured from the enclosing call.
    	        runOnUiThread(new Runnable() {
    	            @Override
    	            public void run() {
    	            	Log.i(LOG_TAG, "Unity is ready, sending event: " + gameObjectName + "." + methodName + "(" + messageToSend + ")");
    	            	UnityPlayer.UnitySendMessage(gameObjectName, methodName, messageToSend);
    	            }
    	        });
    	    }
    	}).start();

    }
   
    
    /**
     * Writes the bitmap as a JPEG at quality 90 under the fixed filename in the private files
     * directory, replacing the file from any earlier share. It returns the absolute path, or
     * "ERROR-SAVING" for a null bitmap or a failed write.
     */
    private String saveToInternalStorage(Bitmap bitmapImage){
        if(bitmapImage != null){
    		Logger("saving.... file...." + getFilesDir().getAbsolutePath());
    		Logger("HEIGHT: " + bitmapImage.getHeight());
    		Logger("WIDTH: " + bitmapImage.getWidth());
            try {
            	File directory = getFilesDir();
            	
                FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
    	
                return directory.getAbsolutePath() + "/" + filename;
              }
              catch (Exception e) {
                  e.printStackTrace();
                  Logger("Saving " + filename + " file failed...");
              }
        }
        return "ERROR-SAVING";
    }

}
