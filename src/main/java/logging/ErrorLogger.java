/*
 * Writes the message at error level under the fixed tag ErrorLogger.
 */
package logging;

import android.util.Log;

public class ErrorLogger {
    public static void log(String message) {
        Log.e("ErrorLogger", message);
    }
}
