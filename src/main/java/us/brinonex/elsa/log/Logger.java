/*
 * Sends debug messages to Logcat under one tag, writing null as "null".
 */
package us.brinonex.elsa.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "Elsa";

    public static void log(String message) {
        Log.d(TAG, message == null ? "null" : message);
    }
}
