package com.zenvemex.iyc.service.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push registration id given by GCM, kept in the preferences and sent at sign-in.
 */
public class StorageGCM {

    private static final String PREFS_GCM = "prefs_gcm";
    private static final String FIELD_REGISTRATION_ID = "registration_id";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE);
    }

    /**
     * The stored registration id, or null before GCM gave one.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(FIELD_REGISTRATION_ID, null);
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(FIELD_REGISTRATION_ID, registrationId).apply();
    }
}
