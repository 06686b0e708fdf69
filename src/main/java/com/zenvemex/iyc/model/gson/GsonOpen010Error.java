package com.zenvemex.iyc.model.gson;

import android.content.res.Resources;

import com.zenvemex.iyc.R;

/**
 * Gson model of an error answer from the Open010 server.
 */
public class GsonOpen010Error {
    public int code;
    public String error;
    private String description;

    public GsonOpen010Error() {
    }

    /**
     * The server's description; without one, a 401 gives the localized invalid sign-in text and
     * anything else null.
     */
    public String getDescription(Resources resources) {
        if (description != null) {
            return description;
        }
        if (code == 401) {
            return resources.getString(R.string.error_user_login_invalid);
        }
        return null;
    }
}
