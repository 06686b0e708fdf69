/*
 * Persists a jurisdiction's polygon points in one of two tables, PerimeterCoordinate or
 * BoundCoordinate, which share one schema chosen by the tableName argument. The perimeter and
 * bound wrappers fix that argument. Writes replace every point of a jurisdiction in a single
 * transaction and store each point's list position, and reads return latitude, longitude and that
 * position, convertible to a Maps LatLng.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCoordinate;

import java.util.ArrayList;
import java.util.List;

public class Coordinate {
    public static final String PERIMETER_TABLE_NAME = "PerimeterCoordinate";
    public static final String BOUND_TABLE_NAME = "BoundCoordinate";
    public static final String COLUMN_COORDINATE_ORDER = "coordinate_order";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

    private int coordinate_order;
    private double latitude;
    private double longitude;

    /**
     * The table name is concatenated into the SQL, so callers pass one of the two name constants.
     */
    public static String getCreateTable(String tableName) {
        return "CREATE TABLE "
                + tableName
                + "(" + COLUMN_COORDINATE_ORDER + " INTEGER, "
                + COLUMN_LATITUDE + " REAL, "
                + COLUMN_LONGITUDE + " REAL, "
                + COLUMN_JURISDICTION_ID + " TEXT NOT NULL, "
                + "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE"
                + ");";
    }

    public static String getDropTable(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    /**
     * All of the jurisdiction's existing points are deleted first, then the list is inserted. Any
     * exception rolls back both steps, because setTransactionSuccessful is not reached.
     */
    public static void loadBulkData(String tableName, List<GsonCoordinate> coordinateList, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String[] jurisdictionId = new String[]{
                    jurisdiction.getJurisdiction_id()
            };
            db.delete(
                    tableName,
                    COLUMN_JURISDICTION_ID + " = ?",
                    jurisdictionId
            );
            for (int i = 0, coordinateListSize = coordinateList.size(); i < coordinateListSize; i++) {
                GsonCoordinate gsonCoordinate = coordinateList.get(i);
                ContentValues coordinateContentValues = new ContentValues();
                // The list index becomes coordinate_order. Three points are stored with orders 0,
                // 1 and 2.
                coordinateContentValues.put(Coordinate.COLUMN_COORDINATE_ORDER, i);
                coordinateContentValues.put(Coordinate.COLUMN_LATITUDE, gsonCoordinate.getLat());
                coordinateContentValues.put(Coordinate.COLUMN_LONGITUDE, gsonCoordinate.getLong());
                coordinateContentValues.put(Coordinate.COLUMN_JURISDICTION_ID, jurisdictionId[0]);
                db.insert(tableName, null, coordinateContentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The query has no ORDER BY, so rows arrive in whatever order SQLite returns them. Each one
     * carries its coordinate_order for callers that need the stored sequence. An unknown
     * jurisdiction yields an empty list.
     */
    public static List<Coordinate> getCoordinatesWithJurisdictionId(String tableName, String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor coordinateCursor = db.query(
                tableName,
                new String[]{
                        COLUMN_COORDINATE_ORDER,
                        COLUMN_LATITUDE,
                        COLUMN_LONGITUDE
                },
                COLUMN_JURISDICTION_ID + " = ?",
                new String[]{jurisdiction_id},
                null,
                null,
                null
        );
        List<Coordinate> coordinateList = new ArrayList<>();
        if (coordinateCursor.moveToFirst()) {
            do {
                Coordinate coordinate = new Coordinate();
                coordinate.coordinate_order = coordinateCursor.getInt(0);
                coordinate.latitude = coordinateCursor.getDouble(1);
                coordinate.longitude = coordinateCursor.getDouble(2);
                coordinateList.add(coordinate);
            } while (coordinateCursor.moveToNext());
        }
        coordinateCursor.close();
        return coordinateList;
    }

    public static List<Coordinate> getGeoPerimeterWithJurisdictionId(String jurisdiction_id) {
        return getCoordinatesWithJurisdictionId(PERIMETER_TABLE_NAME, jurisdiction_id);
    }

    public static void loadGeoPerimeterBulkData(List<GsonCoordinate> perimeterCoordinateList, Jurisdiction jurisdiction) {
        loadBulkData(PERIMETER_TABLE_NAME, perimeterCoordinateList, jurisdiction);
    }

    public static List<Coordinate> getGeoBoundWithJurisdictionId(String jurisdiction_id) {
        return getCoordinatesWithJurisdictionId(BOUND_TABLE_NAME, jurisdiction_id);
    }

    public static void loadGeoBoundBulkData(List<GsonCoordinate> boundCoordinateList, Jurisdiction jurisdiction) {
        loadBulkData(BOUND_TABLE_NAME, boundCoordinateList, jurisdiction);
    }

    public int getCoordinate_order() {
        return coordinate_order;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
