package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCoordinate;
import com.zenvemex.iyc.model.gson.GsonJurisdiction;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored jurisdiction: name, button colour, centre and module switches.
 */
public class Jurisdiction {
    /**
     * The table name is the class's simple name, so renaming the class renames the table. Other
     * tables' foreign keys use this constant.
     */
    public static final String TABLE_NAME = Jurisdiction.class.getSimpleName();
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_KEY_NAME = "key_name";
    public static final String COLUMN_COLOR_BUTTON = "color_button";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LNG = "lng";
    public static final String COLUMN_MODULE_REQUESTS = "module_requests";
    public static final String COLUMN_MODULE_NEWS = "module_news";
    public static final String COLUMN_MODULE_ALERTS = "module_alerts";

    private String jurisdiction_id;
    private String name;
    private String key_name;
    private String color_button;
    /**
     * Boxed, so a missing centre stays null instead of becoming 0.0.
     */
    private Double lat;
    private Double lng;
    private boolean module_news;
    private boolean module_alerts;

    public Jurisdiction(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    public static String getCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_JURISDICTION_ID + " TEXT NOT NULL PRIMARY KEY, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_KEY_NAME + " TEXT, "
                + COLUMN_COLOR_BUTTON + " TEXT, "
                + COLUMN_LAT + " REAL, "
                + COLUMN_LNG + " REAL, "
                + COLUMN_MODULE_REQUESTS + " INTEGER, "
                + COLUMN_MODULE_NEWS + " INTEGER, "
                + COLUMN_MODULE_ALERTS + " INTEGER"
                + ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Counts every row of the table and narrows the long count to int.
     */
    public static int getCount() {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }

    /**
     * Returns null when no jurisdiction with that id is stored.
     */
    public static Jurisdiction getJurisdictionWithId(String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{
                        COLUMN_JURISDICTION_ID,
                        COLUMN_NAME,
                        COLUMN_KEY_NAME,
                        COLUMN_COLOR_BUTTON,
                        COLUMN_LAT,
                        COLUMN_LNG,
                        COLUMN_MODULE_NEWS,
                        COLUMN_MODULE_ALERTS
                },
                COLUMN_JURISDICTION_ID + " = ?",
                new String[]{jurisdiction_id},
                null,
                null,
                null
        );
        Jurisdiction jurisdiction = null;
        // The id is the primary key, so at most one row matches. With no row the null set above is
        // returned.
        if (cursor.moveToFirst()) {
            jurisdiction = new Jurisdiction(cursor.getString(0));
            jurisdiction.name = cursor.getString(1);
            jurisdiction.key_name = cursor.getString(2);
            jurisdiction.color_button = cursor.getString(3);
            // The column is checked for NULL first, so a missing coordinate stays null rather than
            // becoming the number getDouble would give.
            jurisdiction.lat = cursor.isNull(4) ? null : cursor.getDouble(4);
            jurisdiction.lng = cursor.isNull(5) ? null : cursor.getDouble(5);
            // Module switches are stored as integers. Any non-zero value reads as enabled.
            jurisdiction.module_news = cursor.getInt(6) != 0;
            jurisdiction.module_alerts = cursor.getInt(7) != 0;
        }
        cursor.close();
        return jurisdiction;
    }

    /**
     * Stores the details in this jurisdiction's row (updated in place, so rows that reference it
     * survive) and replaces its perimeter, bound, typologies, typology nodes and origin devices,
     * all in one transaction.
     */
    public void updateWithData(GsonJurisdiction jurisdictionData) {
        // The fields are overwritten before any database work, so they hold the new values even if
        // the transaction below rolls back.
        name = jurisdictionData.getName();
        key_name = jurisdictionData.getKey_name();
        color_button = jurisdictionData.getColor_button();
        lat = jurisdictionData.getLat();
        lng = jurisdictionData.getLng();
        module_news = jurisdictionData.isNews();
        module_alerts = jurisdictionData.isAlerts();

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_KEY_NAME, key_name);
        values.put(COLUMN_COLOR_BUTTON, color_button);
        // A null Double is put as SQL NULL, which getJurisdictionWithId reads back as null.
        values.put(COLUMN_LAT, lat);
        values.put(COLUMN_LNG, lng);
        // The requests switch is written to its column only. It has no field on this object.
        values.put(COLUMN_MODULE_REQUESTS, jurisdictionData.isRequests() ? 1 : 0);
        values.put(COLUMN_MODULE_NEWS, module_news ? 1 : 0);
        values.put(COLUMN_MODULE_ALERTS, module_alerts ? 1 : 0);

        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            // update returns the number of rows changed. Zero means this id is not stored yet, so
            // the id column is added and the row inserted. If insertOrThrow throws,
            // setTransactionSuccessful is skipped and every write here is rolled back.
            int updated = db.update(TABLE_NAME, values, COLUMN_JURISDICTION_ID + " = ?", new String[]{jurisdiction_id});
            if (updated == 0) {
                values.put(COLUMN_JURISDICTION_ID, jurisdiction_id);
                db.insertOrThrow(TABLE_NAME, null, values);
            }
            // Perimeter and bound are replaced on every call. The three lists below are left
            // untouched when the server data has none for them (null).
            Coordinate.loadGeoPerimeterBulkData(new ArrayList<GsonCoordinate>(jurisdictionData.getGeo_perimeter()), this);
            Coordinate.loadGeoBoundBulkData(new ArrayList<GsonCoordinate>(jurisdictionData.getGeo_bound()), this);
            if (jurisdictionData.getTypologies() != null)
                Typology.loadBulkData(db, jurisdiction_id, jurisdictionData.getTypologies());
            if (jurisdictionData.getTypologyNodes() != null)
                TypologyNode.loadBulkData(db, jurisdictionData.getTypologyNodes(), true);
            if (jurisdictionData.getOriginDevices() != null)
                OriginDevice.loadBulkData(jurisdiction_id, jurisdictionData.getOriginDevices());
            // This is reached only if no step above threw. Then endTransaction commits; otherwise
            // it rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public String getName() {
        return name;
    }

    public String getKey_name() {
        return key_name;
    }

    public String getColor_button() {
        return color_button;
    }

    public boolean getModule_news() {
        return module_news;
    }

    public boolean getModule_alerts() {
        return module_alerts;
    }

    /**
     * Throws when the jurisdiction has no centre stored.
     */
    public LatLng getCenterLatLng() {
        return new LatLng(lat, lng);
    }

    /**
     * Queries the coordinate table on each call; nothing is cached on the object.
     */
    public List<Coordinate> getGeo_perimeter() {
        return Coordinate.getGeoPerimeterWithJurisdictionId(jurisdiction_id);
    }

    public List<Coordinate> getGeo_bound() {
        return Coordinate.getGeoBoundWithJurisdictionId(jurisdiction_id);
    }

    /**
     * Every service of the jurisdiction, in a new list the caller may change.
     */
    public List<Service> getChildServices() {
        return Service.getChildServices(jurisdiction_id);
    }

    /**
     * Only the categories whose subscribed flag is 1, sorted by name by NewsCategory's query.
     */
    public List<NewsCategory> getSubscribedNewsCategory() {
        return NewsCategory.getSubscribedNewsCategoriesWithJurisdictionId(jurisdiction_id);
    }
}
