/*
 * Mirrors the origin devices of each jurisdiction from parsed server objects into a local SQLite
 * table and reads them back as id and name pairs. loadBulkData replaces every row of one
 * jurisdiction in a single transaction and reduces each device's options to one tag column holding
 * either "android" or an empty string. The select methods query the shared database instance for
 * all devices, for one jurisdiction's devices, for one device by id, or for a jurisdiction's
 * Android-tagged device. Two cursor helpers map the id and name columns into objects. Equality and
 * hashing both compare ids ignoring case.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonOriginDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OriginDevice {

    private static final String TABLE_NAME = OriginDevice.class.getSimpleName();

    private static final String COLUMN_ID = "origin_device_id";
    private static final String COLUMN_NAME = "origin_device_name";
    private static final String COLUMN_TAG = "origin_device_tag";
    private static final String COLUMN_JURISDICTION = "origin_device_jurisdiction";

    /**
     * This tag is written when a device's options contain this word, and it is the value that
     * selectAndroidOriginDevice matches.
     */
    private static final String TAG_ANDROID = "android";

    private String id;
    private String name;

    public static String getCreateTable() {
        // All four columns are NOT NULL and there is no primary key, so duplicate ids can coexist,
        // and a row with a null id, alias or tag cannot be stored.
        return String.format("CREATE TABLE %s (" +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL" +
                        ")",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_NAME,
                COLUMN_TAG,
                COLUMN_JURISDICTION);
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static void loadBulkData(String jurisdictionId, List<GsonOriginDevice> originDevices) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            // Deleting the jurisdiction's rows first makes the load a full replacement, and other
            // jurisdictions' rows are left alone. If any step below throws, the exception is
            // printed and endTransaction rolls back this delete as well, so the old rows survive.
            db.delete(TABLE_NAME, COLUMN_JURISDICTION + " = ?", new String[]{jurisdictionId});

            for (GsonOriginDevice originDevice : originDevices) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, originDevice.getId());
                values.put(COLUMN_NAME, originDevice.getAlias());
                // Options containing "android" store "android", and any other options store "".
                // Only devices of the first kind can be found by selectAndroidOriginDevice.
                values.put(COLUMN_TAG, originDevice.getOptions().contains(TAG_ANDROID) ? TAG_ANDROID : "");
                values.put(COLUMN_JURISDICTION, jurisdictionId);
                // insert reports a constraint failure by returning -1 instead of throwing, so a
                // device with a null id or alias is skipped while the others still commit.
                db.insert(TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static List<OriginDevice> selectOriginDevices() {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        Cursor cursor = db.query(TABLE_NAME, listAllFields(), null, null, null, null, null);

        List<OriginDevice> originDevices = fromCursorToOriginDeviceList(cursor);

        db.setTransactionSuccessful();
        db.endTransaction();

        return originDevices;
    }

    public static List<OriginDevice> selectOriginDevices(Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        Cursor cursor = db.query(TABLE_NAME, listAllFields(),
                COLUMN_JURISDICTION + " = ?",
                new String[] {jurisdiction.getJurisdiction_id()}, null, null, null);

        List<OriginDevice> originDevices = fromCursorToOriginDeviceList(cursor);

        db.setTransactionSuccessful();
        db.endTransaction();

        return originDevices;
    }

    public static OriginDevice selectOriginDevice(String id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        Cursor cursor = db.query(TABLE_NAME, listAllFields(),
                COLUMN_ID + " = ?",
                new String[] {id}, null, null, null);

        OriginDevice originDevice = fromCursorToOriginDevice(cursor);

        db.setTransactionSuccessful();
        db.endTransaction();

        return originDevice;
    }

    public static OriginDevice selectAndroidOriginDevice(String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        // The query has no ORDER BY, so if several rows of the jurisdiction carry the tag, SQLite
        // decides which one comes first. If none carry it, the result is null.
        Cursor cursor = db.query(TABLE_NAME, listAllFields(),
                COLUMN_JURISDICTION + " = ? AND " + COLUMN_TAG + " = ?",
                new String[] {jurisdiction_id, TAG_ANDROID}, null, null, null);

        OriginDevice originDevice = fromCursorToOriginDevice(cursor);

        db.setTransactionSuccessful();
        db.endTransaction();

        return originDevice;
    }

    private static OriginDevice fromCursorToOriginDevice(Cursor cursor) {
        OriginDevice originDevice = null;
        // Only the first row is read, and an empty cursor yields null. Indexes 0 and 1 follow the
        // order set in listAllFields.
        if (cursor.moveToFirst()) {
            originDevice = new OriginDevice();
            originDevice.setId(cursor.getString(0));
            originDevice.setName(cursor.getString(1));
        }
        cursor.close();
        return originDevice;
    }

    @NonNull
    private static List<OriginDevice> fromCursorToOriginDeviceList(Cursor cursor) {
        List<OriginDevice> originDevices = new ArrayList<>();
        // An empty cursor gives an empty list, not null.
        if (cursor.moveToFirst()) {
            do {
                OriginDevice originDevice = new OriginDevice();
                originDevice.setId(cursor.getString(0));
                originDevice.setName(cursor.getString(1));
                originDevices.add(originDevice);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return originDevices;
    }

    /**
     * This projection order fixes the indexes that both mapping helpers read: 0 is the id and 1 is
     * the name. The tag and jurisdiction columns are never read back.
     */
    private static String[] listAllFields() {
        return new String[] {
                COLUMN_ID,
                COLUMN_NAME};
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        // Ids are compared ignoring case, so "AB12" equals "ab12". A device with a null id equals
        // nothing, not even itself.
        return obj != null &&
                obj instanceof OriginDevice &&
                id != null &&
                id.equalsIgnoreCase(((OriginDevice) obj).getId());
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT keeps the hash independent of the device locale and gives
        // "AB12" and "ab12" the same hash, matching equals.
        return id.toLowerCase(Locale.ROOT).hashCode();
    }
}
