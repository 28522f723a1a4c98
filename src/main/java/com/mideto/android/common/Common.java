package com.mideto.android.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mideto.android.GlobalState;
import com.mideto.android.R;
import com.mideto.android.database.dbsearch;
import com.mideto.android.util.ImageCache;
import com.mideto.android.util.ImageFetcher;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
 * A class of static methods to keep all common code in one place.
 */
public class Common {
	public static final int DISTANCE_MODE_LST0 = 0;
	public static final int DISTANCE_MODE_LST1 = 1;
	public static final int DISTANCE_MODE_LST2 = 2;
	/**
	 * DTL0 shares the value 0 with LST0, so getDistance formats it as LST0.
	 */
	public static final int DISTANCE_MODE_DTL0 = 0;
	public static final int DISTANCE_MODE_DTL1 = 17;
	public static final int DISTANCE_MODE_DTL2 = 18;
	public static final int DISTANCE_MODE_PLN0 = 128;
	public static final int DISTANCE_MODE_PLN1 = 129;
	public static final int DISTANCE_MODE_PLN2 = 130;
			
	public static final float METERS_TO_KILOMETERS = (float)1e-3;
	public static final float METERS_TO_MILES = (float)0.000621371192;

	static public boolean infoWindowImageHack(ImageView view) {
		boolean hacked = false;

		if ((view != null) &&
			(view.getId() == R.id.info_window_picture)) {
			// The picture view's tag must hold a Marker or be null; any other type throws.
			Marker m = (Marker)view.getTag();

			if (m != null) {
				m.showInfoWindow();
			}

			// True whenever the view is the info window picture, even when no marker is attached.
			hacked = true;
		}

		return hacked;
	}
	
	public static String getUserId(Context context) {
		String tag = "android";
		String os = context.getString(R.string.os);
		int status = 0;
		
		try {
			// Test #1 permission required: READ_PHONE_STATE
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (telephonyManager != null) {
				String s = telephonyManager.getDeviceId();

				if (s != null) {
					tag += s;
					status |= 1;
				}
			}
		}
		catch (Exception e) {
			status |= 0x10;
		}
		
		try {
			// Test #2 does not require special permissions
			String s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			if (s != null) {
				tag += s;
				status |= 2;
			}
		}
		catch (Exception e) {
			status |= 0x20;
		}
		
		try {
			// Test #3 hardware serial number
			String s = Build.SERIAL;

			if (s != null) {
				tag += s;
				status |= 4;
			}				
		}
		catch (Exception e) {
			status |= 0x40;
		}
				
		// The result is the 40-character SHA-1 hex, the first character of R.string.os (which must
		// not be empty) and two hex digits of status. Bits 1, 2 and 4 mark the identifiers that
		// were found and 0x10, 0x20 and 0x40 those whose lookup threw. For example 0x06 means the
		// Android ID and serial were used.
		return String.format("%s-%s%02x", getHash(tag), os.substring(0, 1), status);
	}

	public static String getHash(String tag) {
		StringBuilder sb = new StringBuilder();
		// getBytes uses the platform default charset, so the hash depends on it for non-ASCII
		// input.
		byte[] bytes = tag.getBytes();
		String result = "";

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(bytes, 0, bytes.length);
			bytes = md.digest();

			for (int i = 0; i < bytes.length; i++) {
				sb.append(String.format("%02x", bytes[i]));
			}

			result = sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
		}
		// Empty when SHA-1 is unavailable.
		return result;
	}

	/*
	 * Density conversion from dp to pixels
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// Truncates, so 3 dp at density 1.5 gives 4 px.
		int px = (int)(dp*displayMetrics.density);
		return px;
	}

	/*
	 * Density conversion from pixels to dp
	 */
	public static int pxToDp(int px) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int dp = (int)(px/displayMetrics.density);
		return dp;
	}

	/*
	 * Lock out orientation changes from keyboard or accelerometer
	 */
	public static void lockScreenOrientation(Activity activity) {
		int currentOrientation = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		// Pins the orientation that matches the current rotation; an unknown rotation falls back
		// to portrait.
		switch (currentOrientation) {
			case Surface.ROTATION_0:
				currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
		}

		activity.setRequestedOrientation(currentOrientation);
	}
	
	/*
	 * Returns the screen resolution in pixels.
	 * 
	 * TODO: The screen width obtained from display.getWidth() is the raw hardware 
	 * screen dimensions, not what is available to an app on the OS and user screen space.
	 * Maybe there is a way to get the working area dimensions
	 */
	public static int getScreenWidthPx(Activity activity, boolean adjust, boolean windowSplit) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int wd = display.getWidth();
		int hd = display.getHeight();

		// If adjust is true then windowSplit selects the simulated screen orientation
		if (adjust) {
			// The longer side stands for landscape and the shorter for portrait, whatever the
			// current rotation.
			if (windowSplit) {
				// Landscape screen orientation
				wd = Math.max(wd, hd);
			}
			else {
				// Portrait screen orientation
				wd = Math.min(wd, hd);
			}
		}

		return wd;
	}

	/*
	 * Returns the screen resolution in dp.
	 */
	public static int getScreenWidthDp(Activity activity, boolean adjust, boolean windowSplit) {
		int wd = getScreenWidthPx(activity, adjust, windowSplit);
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int px = (int)(wd/displayMetrics.density);

		return px;
	}
	
	public static int getListViewWidth(Activity activity, boolean adjust, boolean windowSplit) {
		int iWidth = 0;
		int dpWidth = getScreenWidthDp(activity, adjust, windowSplit);
		
		// A width of 0 means no side list; isThisPhoneOrTablet relies on that to report a phone.
		if (dpWidth < 740) {
			iWidth = 0;
		}
		else if (dpWidth < 1150) {
			iWidth = 310;
		}
		else {
			iWidth = 360;
		}
				
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// Rounds rather than truncating as dpToPx does.
		int pxWidth = Math.round(iWidth*displayMetrics.density);

		return pxWidth;
	}
	
	public static String isThisPhoneOrTablet(Activity activity) {
		// Measured against the longer screen side, so a device is a phone when that side is under
		// 740 dp.
		return getListViewWidth(activity, true, true) == 0? "phone" : "tablet";
	}
	
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

		// The status bar height is 0 when the platform has no such dimension.
		if (resourceId > 0) {
			 result = context.getResources().getDimensionPixelSize(resourceId);
		}
		
		return result;
	}

	public static ImageFetcher getImageFetcher(FragmentActivity activity) {
		GlobalState globals = (GlobalState)activity.getApplicationContext();

		// Created once per application and kept in GlobalState. The first caller's activity and
		// its longer screen side size the fetcher for every later caller.
		if (globals.mImageFetcher == null) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, "images");
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
			cacheParams.diskCacheSize = 10485760;	  // Set disk cache size to 10 MB

			globals.mImageFetcher = new ImageFetcher(activity, getScreenWidthPx(activity, true, true));
			globals.mImageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
			globals.mImageFetcher.setImageFadeIn(false);
		}

		return globals.mImageFetcher;
	}

	public static dbsearch getRvparksDatabase(Context context) {
		GlobalState globals = (GlobalState)context.getApplicationContext();

		// Opened on first use and shared for the life of the application.
		if (globals.rvparks == null) {
			globals.rvparks = new dbsearch(context);
		}

		return globals.rvparks;
	}

	public static UserPreferences getUserPreferences(Context context) {
		GlobalState globals = (GlobalState)context.getApplicationContext();

		// Created on first use and shared for the life of the application.
		if (globals.up == null) {
			globals.up = new UserPreferences(context);
		}

		return globals.up;
	}

	public static File getOutputMediaFile() {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "Fenlenix");

		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()){
			if (!mediaStorageDir.mkdirs()) {
				Log.d("media", "Oops! Failed create directory");
				// Callers get null when the directory cannot be created.
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		// The name only changes each second, so two calls within the same second return the same
		// file.
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");

		return mediaFile;
	}

	/*
	 * Open user navigation app (Google Maps, Waze or Sygic) pointing to the selected target 
	 * (RV Park, Laundry, Grocery etc)
	 */
	public static void startNavApp(Context context, LatLng dst, int mode) {
		String uri = null;
		String pkg = null;
		
		switch (mode) {
			case 0:	// Google Maps
				pkg = "com.google.android.apps.maps";
				uri = String.format(Locale.US, "http://maps.google.com/maps?daddr=%.6f,%.6f", dst.latitude, dst.longitude);
				break;
			case 1:	// Waze
				pkg = "com.waze";
				uri = String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes", dst.latitude, dst.longitude);
				break;
			case 2:	// Sygic
				pkg = "com.sygic.aura";
				// Sygic takes the coordinate as longitude first, then latitude, unlike the other
				// two apps.
				uri = String.format(Locale.US, "com.sygic.aura://coordinate|%f|%f|drive", dst.longitude, dst.latitude);
				break;
		}
		
		// An unknown mode leaves uri null and nothing is launched.
		if (uri != null) {
			try {
				// Try to launch the app
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(uri));

				// Only Google Maps is bound to an explicit activity; the other apps are resolved
				// through their URI schemes.
				if (mode == 0) {
					intent.setClassName("com.google.android.apps.maps",	"com.google.android.maps.MapsActivity");
				}
				
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException ex) {
				Log.d(">>>", "ActivityNotFoundException");
				
				try {
					// Navigation app is not installed. Try to open app store where the app can be downloaded.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// pkg is filled in the app store link so the store opens on the missing
					// navigation app.
					intent.setData(Uri.parse(context.getString(R.string.appstore_link, pkg)));
					context.startActivity(intent);
				}
				catch (ActivityNotFoundException ex2) {
					Log.d(">>>", "ActivityNotFoundException");
				}
			}
		}
	}
	
	public static int getStatusResourceId(int status) {
		// Codes not listed, including 0 and 1, map to the unknown status.
		int resId = R.string.place_unknown_status;

		switch (status) {
			case -1:
				resId = R.string.place_closed;
				break;
			case -2:
				resId = R.string.place_not_exist;
				break;
			case -3:
				resId = R.string.place_spam;
				break;
			case -5:
				resId = R.string.place_moved;
				break;
			case -4:
				resId = R.string.place_private;
				break;
			case -6:
				resId = R.string.place_dublicate;
				break;
			case 6:
				resId = R.string.place_temporarily_closed;
				break;
			case 4:
				resId = R.string.place_may_be_closed;
				break;
			case 5:
				resId = R.string.place_uncategorized;
				break;
			case 2:
				resId = R.string.place_pending_review;
				break;
			case 3:
				resId = R.string.place_verification_needed;
				break;
		}

		return resId;	
	}
	
	public static String getGasCost(int meters, float milesPerGal, float costPerGal) {
		Log.d(">>>>>>", String.format("%d %f %f", meters, costPerGal, milesPerGal));
		int cost = Math.round(meters*METERS_TO_KILOMETERS*costPerGal/milesPerGal);
		return String.format(Locale.US, "Gas $%,d", cost);		
	}

	public static String getETA(int minutes) {
		Calendar calendar = Calendar.getInstance();
		Date etaTime = new Date(calendar.getTimeInMillis() + 60000*minutes);
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
		calendar.setTime(etaTime);
		int targetDay = calendar.get(Calendar.DAY_OF_WEEK);
		String daystr;

		if (currentDay == targetDay) {
			daystr = "Today";
		}
		else if ((targetDay - currentDay + 6)%7 == 0) {
			daystr = "Tomorrow";
		}
		else {
			daystr = DateFormat.format("EEEE", etaTime).toString();
		}

		return  DateFormat.format("h:mm a ", etaTime).toString() + daystr;
	}
	
	public static String getDuration(int minutes) {
		int hours = minutes/60;
		int mins = minutes%60;
		String timestr;
		
		// For example 125 minutes gives "2 hours 05 minutes"; under an hour only minutes are
		// shown.
		if (hours > 1)
			timestr = String.format(Locale.US, "%d hours %02d minutes", hours, mins);
		else if (hours == 1)
			timestr = String.format(Locale.US, "1 hour %02d minutes", mins);
		else
			timestr =String.format(Locale.US, "%d minutes", mins);
		
		return timestr;
	}
	
	/*
	 * Convert a distance in meters to miles or kilometers, calculate the approximate travel time
	 * and format the result string.
	 */
	// TODO: switch to getDuration
	static public String getDistance(int meters, int timeMinsCar, int speed, int mode, boolean metric) {
		String dstUnits = metric? "km" : "miles";
		String spdUnits = metric? "km/h": "mph";
		float metersToUnits = (metric)? METERS_TO_KILOMETERS : METERS_TO_MILES;
		int distance = Math.round(metersToUnits*meters);
		int timeMins;
		String distStr;
		
		// Uses the already rounded distance, so 100 km at 80 km/h gives 75 minutes, shown as "1h
		// 15m". With a speed of zero the float division gives Infinity, which Math.round turns
		// into Integer.MAX_VALUE, or NaN (rounded to 0) when the distance is also 0.
		timeMins = Math.round(60*(float)distance/speed);
		int hours = timeMins/60;
		int mins = timeMins%60;
		
		switch (mode) {
			case DISTANCE_MODE_LST0:
				distStr = String.format(Locale.US, "%,d %s", distance, dstUnits);
				break;
			case DISTANCE_MODE_LST1:
				distStr = String.format(Locale.US, "%dh %02dm", hours, mins);
				break;
			case DISTANCE_MODE_LST2:
				distStr = String.format(Locale.US, "%,d %s [%dh %02dm]", distance, dstUnits, hours, mins);
				break;
			case DISTANCE_MODE_DTL1:
				distStr = String.format(Locale.US, "%,d %s - %s at %d %s", distance, dstUnits, getDuration(timeMins), speed, spdUnits);
				break;
			case DISTANCE_MODE_DTL2:
				distStr = String.format(Locale.US, "%,d %s - ETA %s", distance, dstUnits, getETA(timeMins));
				break;
			case DISTANCE_MODE_PLN1:
				distStr = String.format(Locale.US, "%,d %s\n\n%s,\n%s at %d %s", distance, dstUnits, getDuration(timeMinsCar), getDuration(timeMins), speed, spdUnits);
				break;
			case DISTANCE_MODE_PLN0:
				distStr = String.format(Locale.US, "%,d %s - %dh %02dm (%dh %02dm at %d %s)", distance, dstUnits, 
									timeMinsCar/60, timeMinsCar%60, hours, mins, speed, spdUnits);
				break;
			case DISTANCE_MODE_PLN2:
				distStr = String.format(Locale.US, "%dh %02dm - %,d %s", timeMinsCar/60, timeMinsCar%60, distance, dstUnits);
				break;
			default:
				distStr = String.format(Locale.US, "%,d %s", distance, dstUnits);
				break;
		}

		return distStr;
	}

	/*
	 * Calculate the distance in miles or kilometers from src to dst using Location.distanceBetween.
	 */
	static public String getDistance(LatLng src, LatLng dst, boolean metric) {
		String units = (metric)? "km" : "miles";
		float factor = (metric)? METERS_TO_KILOMETERS : METERS_TO_MILES;

		float[] result = new float[1];
		Location.distanceBetween(src.latitude, src.longitude, dst.latitude, dst.longitude, result);
		// distanceBetween writes the distance in meters into result[0].
		float distance = result[0]*factor;

		return String.format(Locale.US, "%.1f %s", distance, units);
	}

	/*
	 * Get the amount of remaining space on internal storage.
	 */
	public static long getDiskSpace() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long availableBlocks = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();

		// Both counts are already long, so the product cannot overflow int.
		return availableBlocks*blockSize;
	}

	public static String bytesToString(long bytes) {
		String[] desc = { "bytes", "KB", "MB", "GB", "TB" };
		double space = bytes;
		int measure = 0;

		// The threshold is 1000 but the divisor is 1024, so 1000 bytes prints as "1.0 KB" (0.977).
		// Scaling stops at TB, and abs lets negative values scale too.
		while (Math.abs(space) >= 1000 && measure < desc.length - 1) {
			space /= 1024;
			++measure;
		}

		return  String.format(Locale.US, "%.1f %s", space, desc[measure]);		
	}
	
	/*
	 * Bit manipulation. Note positions start at bit # 0
	 */
	
	public static boolean testBit(int mask, int pos) {
		// Java masks the shift count, so pos is taken modulo 32 here and modulo 64 in the long
		// versions.
		return ((mask >> pos) & 1) == 1;
	}
	
	public static boolean testBit(long mask, int pos) {
		return ((mask >> pos) & 1) == 1;
	}
	
	public static int setBit(int mask, int pos) {
		return mask | (1 << pos);
	}
	
	public static long setBit(long mask, int pos) {
		return mask | (1L << pos);
	}
	
	public static int clearBit(int mask, int pos) {
		return mask & ~(1 << pos);
	}
	
	public static long clearBit(long mask, int pos) {
		return mask & ~(1L << pos);
	}
	
	/*
	 * Manipulate a bit field within an integer. The first argument to the method call
	 * is the bitfield, the second argument is its position (least significant bit = 0)
	 * and the third argument is the width of the bitfield in number of bits.
	 */
	
	public static int getField(int mask, int pos, int size) {
		// The size must be below 32, because 1 << 32 is 1 in Java and would give an empty mask.
		// For example getField(0xAB, 4, 4) = 0xA.
		return (mask >> pos) & ((1 << size) - 1);
	}
	
	public static int setField(int field, int pos, int size) {
		// Bits of the field above size are dropped before the shift, so setField(0x1F, 4, 4) =
		// 0xF0.
		return (field & (( 1 << size) - 1)) << pos;
	}	
}
