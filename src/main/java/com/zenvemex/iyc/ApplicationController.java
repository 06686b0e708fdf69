package com.zenvemex.iyc;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenvemex.iyc.model.database.SQLiteOpenHelper;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonApplication;

import java.io.InputStreamReader;

/**
 * The application: reads the settings from assets, opens the database and initialises the image
 * loader. Everything else reaches them through the static accessors.
 */
public class ApplicationController extends Application {

    public static final String SETTINGS_ASSET = "application.json";
    private static final String PREFS_UPDATE_DATES = "prefs_update_dates";

    private static ApplicationController instance;
    private static GsonApplication defaultData;
    private static SQLiteOpenHelper databaseHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            defaultData = new Gson().fromJson(new InputStreamReader(getAssets().open(SETTINGS_ASSET), "UTF-8"), GsonApplication.class);
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable settings asset " + SETTINGS_ASSET, e);
        }
        databaseHelper = new SQLiteOpenHelper(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static ApplicationController getApplication() {
        return instance;
    }

    public static GsonApplication getDefaultData() {
        return defaultData;
    }

    public static SQLiteDatabase getDatabaseInstance() {
        return databaseHelper.getWritableDatabase();
    }

    /**
     * The stored jurisdiction named by the settings, or null until its details have been loaded.
     */
    public static Jurisdiction getCurrentJurisdiction() {
        return Jurisdiction.getJurisdictionWithId(defaultData.getJurisdiction_id());
    }

    /**
     * Stamps when a list was last loaded; reset forgets the stamp so the next visit reloads.
     */
    private static void setUpdatedDate(String key, boolean reset) {
        SharedPreferences.Editor editor = instance.getSharedPreferences(PREFS_UPDATE_DATES, MODE_PRIVATE).edit();
        if (reset) {
            editor.remove(key);
        } else {
            editor.putLong(key, System.currentTimeMillis());
        }
        editor.apply();
    }

    public static void setRequestsUpdatedDate(boolean reset) {
        setUpdatedDate("requests", reset);
    }

    public static void setFollowingRequestsUpdatedDate(boolean reset) {
        setUpdatedDate("following_requests", reset);
    }

    /**
     * The user's own requests; a reset (new login, new database) also forgets the other request
     * lists, which depend on who is signed in.
     */
    public static void setRequestsUpdateDates(boolean reset) {
        setUpdatedDate("my_requests", reset);
        if (reset) {
            setRequestsUpdatedDate(true);
            setFollowingRequestsUpdatedDate(true);
        }
    }

    public static void setAlertsUpdatedDate(boolean reset) {
        setUpdatedDate("alerts", reset);
    }

    private int getButtonColor() {
        Jurisdiction jurisdiction = getCurrentJurisdiction();
        try {
            return Color.parseColor(jurisdiction.getColor_button());
        } catch (Exception e) {
            return getResources().getColor(R.color.grey);
        }
    }

    /**
     * The jurisdiction's button colour at a quarter opacity, to fill the perimeter on maps.
     */
    public int getMapOverlayColor() {
        return (getButtonColor() & 0x00FFFFFF) | 0x40000000;
    }

    /**
     * A new background for a request card: the jurisdiction's colour while pressed, white
     * otherwise.
     */
    public Drawable getStateListSelector(Resources resources) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable((getButtonColor() & 0x00FFFFFF) | 0x80000000));
        selector.addState(new int[]{}, new ColorDrawable(Color.WHITE));
        return selector;
    }
}
