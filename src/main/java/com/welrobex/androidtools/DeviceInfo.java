/*
 * Exposes device facts and small helpers to a Unity game. Static getters read Build constants and
 * the default locale, while instance methods query the package manager, disk stats, telephony and
 * audio through UnityPlayer.currentActivity. InitiatePlugin must run first: it sets the debug
 * flag, creates the single instance and attaches it as a view-less fragment to Unity's activity.
 * That fragment's onCreate then records the host activity in globalContext. With debug on,
 * onCreate logs a snapshot of the probes through PrintLog, which writes to logcat only while debug
 * is true.
 */
package com.welrobex.androidtools;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class DeviceInfo extends Fragment  {
	public static final String TAG = "UnityMonkeysDeviceInfo";
	public static final String LOGGINGPREFIX = "Info: ";
	/**
	 * Set by InitiatePlugin; it gates both PrintLog output and the diagnostic dump in onCreate.
	 */
	public static boolean debug = false;
	/**
	 * Holds the fragment created by InitiatePlugin; onCreate calls the instance probes through it.
	 */
	public static DeviceInfo instance;
	public static Context globalContext;
	String gameObjectName;
	

	public static void InitiatePlugin(String gameObjectToSet, boolean debugMode){
		debug = debugMode;
		PrintLog("Start DeviceInfo activity (fragment)");
		instance = new DeviceInfo();
		instance.gameObjectName = gameObjectToSet;
		// The fragment has no view, so adding it only ties its lifecycle to Unity's activity;
		// commit schedules the add, so onCreate runs later rather than before this method returns.
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this fragment, which the static field points at, across
		// configuration changes such as rotation instead of recreating it.
		setRetainInstance(true);
		globalContext = this.getActivity();
		PrintLog("DeviceInfo activity created");
		
		if(debug){
			PrintLog("Device: brand: "+DeviceBrand());
			PrintLog("Device: model: "+DeviceModel());
			PrintLog("Device: manufacturer: "+DeviceManufacturer());
			PrintLog("Device: SDK: "+DeviceSDK());
			PrintLog("Device: Language: "+DeviceLanguageISO());
			PrintLog("Device: Telecom Language: "+instance.GetTelephoneNetworkProviderCountry());
			PrintLog("Device: Facebook installed? "+instance.IsAppInstalled("com.facebook.katana"));
			PrintLog("Device: WhatsApp installed? "+instance.IsAppInstalled("com.whatsapp"));
			PrintLog("Device: Has camera? "+instance.HasCamera());
			PrintLog("Device: 2 MB Free Diskspace? "+instance.FreeDiskSpaceAvailable(2));
		}
	}
	private static void PrintLog(String message){
		if(debug){
			Log.i(TAG, LOGGINGPREFIX + message);
		}	
	}



	
	//DEVICEISSUES
	public static String DeviceModel(){
		return android.os.Build.MODEL;

	}
	public static String DeviceBrand(){
		return android.os.Build.BRAND;

	}
	
	public static String DeviceManufacturer(){
		return android.os.Build.MANUFACTURER;

	}
	
	public static int DeviceSDK(){
		return android.os.Build.VERSION.SDK_INT;
	}
	

	
	public boolean HasCamera(){
		return UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}
	
	
	public boolean FreeDiskSpaceAvailable(int neededMegaBytes){
		StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long bytesAvailable = stat.getFreeBytes();
		
		PrintLog("Free Disk Bytes Available: "+bytesAvailable);
		// The 1024L literals force long arithmetic, so a large request such as 4096 MB
		// (4,294,967,296 bytes) does not overflow int. For 2 MB the threshold is 2,097,152 bytes,
		// and because the comparison is strict, exactly that many free bytes yields false.
		long neededBytes = neededMegaBytes * 1024L * 1024L;
		return bytesAvailable > neededBytes;
	}
	
	/**
	 * Returns true only when the package manager finds the given package name. Not-found is the
	 * expected false case and stays silent, while other exceptions are logged and also give false.
	 */
	public boolean IsAppInstalled(String uriApp){
		try {
			UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager().getPackageInfo(uriApp, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			//APK is not installed
		}catch (Exception e) {
			PrintLog("Exception thrown while checking if app installed: "+e.getMessage());
		}
		return false;
	}
	
	/**
	 * Uppercases the network's ISO country code, so "us" becomes "US"; a null code gives null and
	 * an empty code stays empty.
	 */
	public String GetTelephoneNetworkProviderCountry(){
		String countryCode = null;
		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String countryISO = tm.getNetworkCountryIso();
		if(countryISO != null){
			countryCode = countryISO.toUpperCase();
		}
		return countryCode;
	}
	
	
	/**
	 * Returns only the language part of the default locale, such as "en", without a country.
	 */
	public static String DeviceLanguageISO(){
		return Locale.getDefault().getLanguage();
	}
	

	
	
	
	/**
	 * Shows a long-duration toast on Unity's activity, anchored to the bottom edge with no offset.
	 */
	public static void ShowToast(String messageToShow){
		Toast toast = Toast.makeText(UnityPlayer.currentActivity, messageToShow, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}
	
	public int GetDeviceAudioVolume(){
		AudioManager audioManager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Converts the music stream volume to a 0 to 100 percentage using float division; for
		// example, 7 of 15 gives 46.67, which rounds to 47.
		return Math.round((float) currentVolume / maxVolume * 100F);
	}

}
