package com.zenvemex.iyc.service;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;

/**
 * Shows the server's errors (code 501 and above) that a screen does not handle itself.
 */
public class ServicesErrorHandler {

    public static void globalErrorHandler(GsonOpen010Error error, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(error.getDescription(activity.getResources()))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
