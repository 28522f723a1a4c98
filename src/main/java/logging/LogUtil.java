package logging;

import android.util.Log;

/** String joining and debug logging. */
public final class LogUtil {

    public static String concat(String first, String second) {
        return first + second;
    }

    public static void log(CharSequence message) {
        Log.d("mideto", String.valueOf(message));
    }
}
