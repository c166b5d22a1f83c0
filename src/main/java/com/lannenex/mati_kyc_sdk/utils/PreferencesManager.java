/*
 * Process-wide holder of the SDK's private SharedPreferences file. init must run before
 * getInstance, which returns null until then. Later init calls keep the first instance and ignore
 * their context.
 */
package com.lannenex.mati_kyc_sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    private static final String SHARED_PREFERENCES = "com.lannenex.shared_preferences";
    private SharedPreferences mPrefs;
    private static PreferencesManager sPreferencesManager;

    private PreferencesManager(Context pContext) {
        // MODE_PRIVATE limits access to this file to the app that created it.
        mPrefs = pContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

    }

    public static void init(Context pContext) {
        if (sPreferencesManager == null) {
            sPreferencesManager = new PreferencesManager(pContext);
        }
    }

    public static PreferencesManager getInstance() {
        return sPreferencesManager;
    }
}
