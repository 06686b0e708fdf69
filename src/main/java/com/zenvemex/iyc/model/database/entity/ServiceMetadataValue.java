/*
 * Stores the selectable entries of a metadata field as key and name pairs tagged with the field's
 * metadata code. loadBulkData swaps out every entry of one code in a transaction, and
 * getServiceMetadataValuesWithServiceMetadataCode reads them back.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonServiceMetadataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServiceMetadataValue {

    public static final String TABLE_NAME = ServiceMetadataValue.class.getSimpleName();
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SERVICE_METADATA_CODE = "service_metadata_code";

    private String key;
    private String name;
    private String service_metadata_code;

    /**
     * The table has no primary key, so duplicate key and name pairs under one code are all kept,
     * and rows are removed by code alone.
     */
    public static String getCreateTable() {
        String query = "CREATE TABLE ";
        query += TABLE_NAME + "(";
        query += COLUMN_KEY + " TEXT, ";
        query += COLUMN_NAME + " TEXT, ";
        query += COLUMN_SERVICE_METADATA_CODE + " TEXT NOT NULL, ";
        query += "FOREIGN KEY(" + COLUMN_SERVICE_METADATA_CODE + ") REFERENCES ";
        query += ServiceMetadata.TABLE_NAME + "(" + ServiceMetadata.COLUMN_SERVICE_METADATA_CODE + ") ON DELETE CASCADE";
        query += ");";
        return query;
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * No ORDER BY is given, so entries come back in whatever order SQLite yields; an unknown code
     * gives an empty list.
     */
    public static List<ServiceMetadataValue> getServiceMetadataValuesWithServiceMetadataCode(String service_metadata_code) {
        List<ServiceMetadataValue> values = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String selection = COLUMN_SERVICE_METADATA_CODE + " = ?";
        Cursor serviceMetadataValueCursor = db.query(TABLE_NAME, new String[]{
                COLUMN_KEY,
                COLUMN_NAME,
                COLUMN_SERVICE_METADATA_CODE,
        }, selection, new String[]{service_metadata_code}, null, null, null);
        if (serviceMetadataValueCursor.moveToFirst()) {
            do {
                ServiceMetadataValue smv = new ServiceMetadataValue();
                smv.key = serviceMetadataValueCursor.getString(0);
                smv.name = serviceMetadataValueCursor.getString(1);
                smv.service_metadata_code = serviceMetadataValueCursor.getString(2);
                values.add(smv);
            } while (serviceMetadataValueCursor.moveToNext());
        }
        serviceMetadataValueCursor.close();
        return values;
    }

    /**
     * Deletes every entry of the code, then inserts the given ones, so an empty collection simply
     * clears the code. When called from ServiceMetadata.loadBulkData this transaction is nested in
     * that one.
     */
    public static void loadBulkData(Collection<GsonServiceMetadataValue> serviceMetadataValues, String service_metadata_code) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String whereClause = COLUMN_SERVICE_METADATA_CODE + " = ?";
            db.delete(TABLE_NAME, whereClause, new String[]{service_metadata_code});
            for (GsonServiceMetadataValue smv : serviceMetadataValues) {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_KEY, smv.getKey());
                cv.put(COLUMN_NAME, smv.getName());
                cv.put(COLUMN_SERVICE_METADATA_CODE, service_metadata_code);
                db.insert(TABLE_NAME, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name, so anything that shows the object as text shows its name; a null name
     * makes this return null.
     */
    @Override
    public String toString() {
        return getName();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getService_metadata_code() {
        return service_metadata_code;
    }

    public void setService_metadata_code(String service_metadata_code) {
        this.service_metadata_code = service_metadata_code;
    }
}
