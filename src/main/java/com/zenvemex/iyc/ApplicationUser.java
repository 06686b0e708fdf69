/*
 * Keeps the signed-in user's access token in a private preferences file. A stored token is the
 * only test of being logged in: login writes it, and logout removes it.
 */
package com.zenvemex.iyc;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;

/**
 * The signed-in user: the access token the server gave at login, kept in the preferences.
 */
public class ApplicationUser {

    private static final String PREFS_USER = "prefs_user";
    private static final String FIELD_ACCESS_TOKEN = "access_token";

    /**
     * Reaches the preferences through the static application instance, so it works only after
     * ApplicationController.onCreate has run.
     */
    private static SharedPreferences preferences() {
        return ApplicationController.getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    }

    public static String getAccessToken() {
        return preferences().getString(FIELD_ACCESS_TOKEN, null);
    }

    public static boolean isUserLoggedIn() {
        return getAccessToken() != null;
    }

    public static void deleteLoginData() {
        preferences().edit().remove(FIELD_ACCESS_TOKEN).apply();
    }

    public static void updateLoginData(GsonAuthenticationObject authentication) {
        // Each login overwrites the previous token under the same key.
        preferences().edit().putString(FIELD_ACCESS_TOKEN, authentication.access_token).apply();
    }
}
