/*
 * Logs an exception at error level, with the method name as the message.
 */
package app.util;

import android.util.Log;

public class AppLog {
    public static void logError(String tag, String method, Exception e) {
        Log.e(tag, method, e);
    }
}
