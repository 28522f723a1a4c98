/*
 * Static helpers shared across the app: US-locale text for trip distance, drive time, ETA, file
 * size, duration and gas cost; getters that lazily create objects kept on the GlobalState
 * application object and reuse them; screen-width and ad-space measurement; last-known location;
 * and small file, intent, hashing and decryption helpers. The lazy getters cast the application
 * context to GlobalState, so they need that application class. Several helpers catch their own
 * errors and return null, an empty string or nothing instead of throwing.
 */
package app.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.auth.SettingsStore;

import app.fenlenix.MarkerManager;
import app.menu.DirectionsRouteTask;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.GlobalState;

import app.images.ImageFetcher;
import app.images.BitmapCache;
import app.images.HttpTask;
import app.images.ImageCacheConfig;
import app.images.ImageCacheFragment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Declared abstract so it is not instantiated; every member is static.
 */
public abstract class AppUtils {
    /**
     * Decoded once at class load and used as the CBC initialisation vector on every decrypt call;
     * AES/CBC needs it to be 16 bytes.
     */
    public static final byte[] ivBytes = Base64.decode("MXEUt1OSnnzFXkU9ZnHZZw==", Base64.DEFAULT);
    /**
     * Decoded once at class load and shared by every decrypt call; its length (16, 24 or 32 bytes)
     * sets the AES key size.
     */
    public static final byte[] keyBytes = Base64.decode("6Hhkd9wgrso508Q9I66sSw==", Base64.DEFAULT);

    /**
     * Obscured string decoder.
     *
     * @param encrypted Base64 text encrypted with the embedded key and IV
     * @return the decrypted text, or null if decryption fails
     */
    public static String decrypt(String encrypted) {
        final String cipherTransformation = "AES/CBC/PKCS5PADDING";
        String plain = null;
        try {
            final Cipher cipher = Cipher.getInstance(cipherTransformation);
            final SecretKeySpec key = new SecretKeySpec(keyBytes, cipher.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
            // Bad Base64, a null argument or a padding or key failure throws here and is caught
            // below, leaving plain null. The bytes become text in the platform default charset.
            plain = new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)));
        } catch (Exception e) {
        }
        return plain;
    }

    /**
     * Drive time is recomputed from the rounded distance and speed, not taken from durationMins.
     * For example, distanceM 160934 with metric false gives round(99.99...) = 100 miles; at speed
     * 50 that is 100*60/50 = 120 minutes, and textType 2 returns "100 miles [2h 00m]".
     */
    public static String formatTripDescription(int distanceM, int durationMins, int speed, int textType, boolean metric) {
        // miles or kilometers unit label
        String
                dunit = metric ? "km" : "miles",
        // miles/km per hour unit label
                sunit = metric ? "km/h" : "mph";
        // either kilometers or miles, rounded
        int roundDistance = Math.round(distanceM * (metric ? 0.001f : 0.000621371f));
        // drive time in minutes for the rounded distance at the given speed
        int driveMinutes = Math.round(roundDistance * 60.0f / speed);
        int driveTimeHours = driveMinutes / 60;
        int driveTimeMins = driveMinutes % 60;
        // Types 1 and 2 use only the derived drive time. The remaining types may also use
        // durationMins, the trip duration.
        if (textType == 1)
            return String.format(Locale.US, "%dh %02dm",
                    driveTimeHours, driveTimeMins);
        else if (textType == 2)
            return String.format(Locale.US, "%,d %s [%dh %02dm]",
                    roundDistance, dunit, driveTimeHours, driveTimeMins);
        else {
            int tripHours = durationMins / 60;
            int tripMinutes = durationMins % 60;
            switch (textType) {
                case 128:
                    return String.format(Locale.US, "%,d %s - %dh %02dm (%dh %02dm at %d %s)",
                            roundDistance, dunit, tripHours, tripMinutes, driveTimeHours, driveTimeMins, speed, sunit);
                case 130:
                    return String.format(Locale.US, "%dh %02dm - %,d %s",
                            tripHours, tripMinutes, roundDistance, dunit);
                // Long form: distance, a blank line, then trip and drive durations in
                // formatDuration wording.
                case 129:
                    return String.format(Locale.US, "%,d %s\n\n%s,\n%s at %d %s",
                            roundDistance, dunit, formatDuration(durationMins), formatDuration(driveMinutes), speed, sunit);
                case 17:
                    return String.format(Locale.US, "%,d %s - %s at %d %s",
                            roundDistance, dunit, formatDuration(driveMinutes), speed, sunit);
                case 18:
                    // ETA is now plus the drive minutes, converted to milliseconds.
                    Date date = new Date();
                    Calendar c = Calendar.getInstance();
                    date.setTime(c.getTimeInMillis() + driveMinutes * 60000);
                    int thisDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                    c.setTime(date);
                    int dateDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                    String day = "Today";
                    // Only days of the week are compared. A difference of +1, including Saturday
                    // (7) to Sunday (1) where (1-7)+6 = 0, reads "Tomorrow". Any other day change
                    // shows the weekday name.
                    if (thisDayOfWeek != dateDayOfWeek)
                        if (((dateDayOfWeek - thisDayOfWeek) + 6) % 7 == 0)
                            day = "Tomorrow";
                        else
                            day = DateFormat.format("EEEE", date).toString();
                    return String.format(Locale.US, "%,d %s - ETA %s",
                            roundDistance, dunit, DateFormat.format("h:mm a ", date).toString() + day);
                // Any unlisted textType shows only the rounded distance.
                default:
                    return String.format(Locale.US, "%,d %s",
                            roundDistance, dunit);
            }
        }
    }

    /**
     * Returns the loader already kept on GlobalState when there is one, so the cache setup below
     * runs only on the first call per process.
     */
    public static ImageFetcher getImageLoader(FragmentActivity activity) {
        GlobalState globalState = (GlobalState) activity.getApplicationContext();
        if (globalState.imageLoader != null)
            return globalState.imageLoader;
        ImageCacheConfig config = new ImageCacheConfig(activity);
        // A quarter of the maximum heap, in KB: a 256 MB heap gives 65536.
        config.memoryCacheSize = Math.round(0.25f * Runtime.getRuntime().maxMemory() / 1024);
        // 10 MB, in bytes.
        config.diskCacheSize = 10 * 1024 * 1024;
        // Width is the longer screen side, so it does not depend on the current orientation.
        ImageFetcher imageLoader = new ImageFetcher(activity, getScreenWidthPx(activity, true, true));
        globalState.imageLoader = imageLoader;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // reuse the cache held by the tagged fragment, creating both if absent
        ImageCacheFragment cacheFragment = (ImageCacheFragment) fragmentManager.findFragmentByTag("ImageCache");
        if (cacheFragment == null) {
            cacheFragment = new ImageCacheFragment();
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state, where commit would throw.
            fragmentManager.beginTransaction().add(cacheFragment, "ImageCache").commitAllowingStateLoss();
        }
        // The cache lives on the fragment's retainedObject, so a fragment found by tag brings back
        // the BitmapCache it already holds.
        BitmapCache cache = (BitmapCache) cacheFragment.retainedObject;
        if (cache == null) {
            cache = new BitmapCache(config);
            cacheFragment.retainedObject = cache;
        }
        imageLoader.cache = cache;
        // Starts a DirectionsRouteTask for the new loader on the LOAD_IMAGE executor. loading is
        // cleared just after, without waiting for the task.
        HttpTask task = new DirectionsRouteTask(imageLoader, 1);
        Object[] params = {1};
        task.executeOnExecutor(HttpTask.LOAD_IMAGE, params);
        globalState.imageLoader.loading = false;
        return globalState.imageLoader;
    }

    /**
     * Divides by 1024 while the magnitude is at least 1000, at most four times. For example,
     * 1536000 gives 1500 then 1.46, shown as "1.5 MB". Exactly 1000 bytes shows "1.0 KB", and
     * negatives scale by their absolute value.
     */
    public static String formatFileSize(long bytes) {
        String[] units = new String[]{"bytes", "KB", "MB", "GB", "TB"};

        double size = bytes;
        int i = 0;
        for (; Math.abs(size) >= 1000 && i < 4; i++)
            size /= 1024;

        return String.format(Locale.US, "%.1f %s", size, units[i]);
    }

    /**
     * Uses the system display density and truncates: 10 dp at density 2.625 gives 26 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Examples: 45 gives "45 minutes", 61 gives "1 hour 01 minutes", 125 gives "2 hours 05
     * minutes".
     */
    public static String formatDuration(int durationMinute) {
        int hours = durationMinute / 60;
        int minutes = durationMinute % 60;

        if (hours > 1)
            return String.format(Locale.US, "%d hours %02d minutes", hours, minutes);
        else if (hours == 1)
            return String.format(Locale.US, "1 hour %02d minutes", minutes);
        else
            return String.format(Locale.US, "%d minutes", minutes);
    }

    /**
     * Distance is taken in kilometres, divided by mpg, times the price, and rounded to whole
     * dollars. For example, 100000 m at 25 and 4.0 gives 100*4/25 = 16, shown as "Gas $16".
     */
    public static String formatGasCost(int distanceM, float mpg, float pricePerGallon) {
        return String.format(Locale.US, "Gas $%,d",
                Math.round(distanceM * 0.001f * pricePerGallon / mpg));
    }

    /**
     * Returns the 40-character lowercase hex SHA-1 of the text's default-charset bytes, or an
     * empty string if SHA-1 is unavailable.
     */
    public static String sha1Hex(String stringToEncrypt) {
        String result = "";
        StringBuilder hex = new StringBuilder();
        byte[] buffer = stringToEncrypt.getBytes();
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.update(buffer, 0, buffer.length);
            buffer = crypt.digest();
            for (byte b : buffer)
                hex.append(String.format("%02x", b));
            result = hex.toString();
        } catch (NoSuchAlgorithmException ignore) {
        }
        return result;
    }

    public static int getAdSpacePx(Activity activity, boolean dpi, boolean landscape) {
        int screenWidthDpi = getScreenWidthDp(activity, dpi, landscape);
        // ad space width in dp by screen width class
        if (screenWidthDpi < 740)
            screenWidthDpi = 0;
        else if (screenWidthDpi < 1150)
            screenWidthDpi = 310;
        else
            screenWidthDpi = 360;

        // Converts the chosen dp width to pixels, rounded. For example, an 800 dp screen gets 310
        // dp, which is 620 px at density 2.
        return Math.round(screenWidthDpi * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Get last known latitude longitude of the location provided by the device, or null if none
     */
    public static LatLng getLastKnownLatLng(Context context) {
        Location location = null;
        LatLng latLng = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null)
            try {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Passing false for enabledOnly lets a disabled provider be chosen. A null
                // provider makes the next call throw IllegalArgumentException, and a missing
                // location permission throws SecurityException; both yield null.
                String provider = locationManager.getBestProvider(criteria, false);
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                location = null;
            }
        if (location != null)
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        return latLng;
    }

    /**
     * Creates the MarkerManager on first use and keeps it on GlobalState, so later calls with any
     * context get the same one.
     */
    public static MarkerManager getParkingDataStore(Context context) {
        GlobalState app = (GlobalState) context.getApplicationContext();
        if (app.repository == null)
            app.repository = new MarkerManager(context);
        return app.repository;
    }

    public static int getScreenWidthDp(Activity activity, boolean dpi, boolean landscape) {
        // Truncates toward zero after dividing by the system density.
        return (int) (getScreenWidthPx(activity, dpi, landscape) / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidthPx(Activity activity, boolean dpi, boolean landscape) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth(), screenHeight = display.getHeight();
        // With dpi false the width follows the current orientation.
        if (dpi) {
            // ignore the current orientation: take the longer or the shorter side
            if (landscape)
                screenWidth = Math.max(screenWidth, screenHeight);
            else
                screenWidth = Math.min(screenWidth, screenHeight);
        }
        return screenWidth;
    }

    /**
     * Created once and kept on GlobalState as session; later calls return that instance.
     */
    public static SettingsStore getSettingsStore(Context context) {
        GlobalState app = (GlobalState) context.getApplicationContext();
        if (app.session == null) {
            app.session = new SettingsStore(context);
        }
        return app.session;
    }

    /**
     * Measures the longer side, so a device is a "phone" when that side is under 740 dp.
     */
    public static String getDeviceType(Activity activity) {
        // screens too narrow for ad space count as phones
        return getAdSpacePx(activity, true, true) == 0 ? "phone" : "tablet";
    }

    /**
     * Read a text file into a string
     *
     * @param context Context giving access to the application assets or local files
     * @param assets  if true opens application assets otherwise local file system under app files
     * @return the file's lines joined without line breaks, or an empty string on error
     */
    public static String readTextFile(Context context, String fileName, boolean assets) {
        String content = "";
        try {
            InputStream in = assets ? context.getAssets().open(fileName) : context.openFileInput(fileName);
            InputStreamReader srcFile = new InputStreamReader(in);
            BufferedReader buffer = new BufferedReader(srcFile);
            StringBuilder allChars = new StringBuilder();
            String line;
            while ((line = buffer.readLine()) != null)
                allChars.append(line);
            content = allChars.toString();
            // The stream is closed only after a successful read.
            in.close();
        } catch (IOException e) {
        }
        return content;
    }

    public static void openUri(AppCompatActivity activity, String action, String uri) {
        try {
            Intent intent = new Intent(action, Uri.parse(uri));
            // A missing handler or a denied permission is ignored, and nothing is shown to the
            // user.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException anf) {
        }
    }

    public static void writeTextFile(Context context, String fileName, String content) {
        try {
            // MODE_PRIVATE replaces any existing file instead of appending. The text is written in
            // the platform default charset, and IO errors are ignored.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(content.getBytes());
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * Wraps a plain-text ACTION_SEND in a system chooser titled chooserTitle, so the user picks
     * the target app.
     */
    public static Intent createShareIntent(String chooserTitle, String subject, String text) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.setType("text/plain");
        return Intent.createChooser(sharingIntent, chooserTitle);
    }
}
