/*
 * Passes error messages to Android's Log.e under the caller's tag.
 */
package logging;

import android.util.Log;

/**
 * The app's log.
 */
public class AppLogger {

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
