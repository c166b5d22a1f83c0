/*
 * Sends messages to Logcat at debug level under the tag DebugLogger, only while the static enabled
 * flag is true; the flag starts false.
 */
package com.lannenex.mati_kyc_sdk.utils;

import android.util.Log;

public class DebugLogger {

    private static boolean enabled = false;

    public static void log(String pS) {
        if (!enabled) return;

        Log.d("DebugLogger", pS);
    }
}
