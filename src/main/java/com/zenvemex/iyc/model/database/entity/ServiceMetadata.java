/*
 * Keeps the extra fields a service asks for, one row per metadata code linked to a service id.
 * loadBulkData replaces a service's rows in one transaction and hands each field's value list on
 * to ServiceMetadataValue.loadBulkData. getServiceMetadatas reads the rows back ordered by
 * sequence. The DATATYPE constants name the datatype strings that getDatatype can be compared
 * with.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonServiceMetadata;

import java.util.ArrayList;
import java.util.List;

public class ServiceMetadata {

    public static final String TABLE_NAME = ServiceMetadata.class.getSimpleName();
    public static final String COLUMN_SERVICE_METADATA_CODE = "service_metadata_code";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DATATYPE = "datatype";
    public static final String COLUMN_DATATYPE_DESCRIPTION = "datatype_description";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_REQUIRED = "required";
    public static final String COLUMN_SEQUENCE = "sequence";
    public static final String COLUMN_VARIABLE = "variable";
    /**
     * Holds the same column name as Service.COLUMN_SERVICE_ID, which the foreign key references.
     */
    public static final String COLUMN_SERVICE_ID = "service_id";
    /**
     * Known datatype values; nothing in this class checks stored datatypes against them.
     */
    public static final String DATATYPE_NUMBER = "number";
    public static final String DATATYPE_STRING = "string";
    public static final String DATATYPE_TEXT = "text";
    public static final String DATATYPE_DATETIME = "datetime";
    public static final String DATATYPE_SINGLEVALUELIST = "singlevaluelist";
    public static final String DATATYPE_MULTIVALUELIST = "multivaluelist";

    private String service_metadata_code;
    private String code;
    private String datatype;
    private String datatype_description;
    private String description;
    private boolean required;
    private int sequence;
    private boolean variable;

    /**
     * The metadata code alone is the primary key, so a code must be unique across all services,
     * not just within one. Rows are removed with their service when foreign keys are enforced.
     */
    public static String getCreateTable() {
        String query = "CREATE TABLE ";
        query += TABLE_NAME + "(";
        query += COLUMN_SERVICE_METADATA_CODE + " TEXT NOT NULL PRIMARY KEY, ";
        query += COLUMN_CODE + " TEXT, ";
        query += COLUMN_DATATYPE + " TEXT, ";
        query += COLUMN_DATATYPE_DESCRIPTION + " TEXT, ";
        query += COLUMN_DESCRIPTION + " TEXT, ";
        query += COLUMN_REQUIRED + " INTEGER, ";
        query += COLUMN_SEQUENCE + " INTEGER, ";
        query += COLUMN_VARIABLE + " INTEGER, ";
        query += COLUMN_SERVICE_ID + " TEXT NOT NULL, ";
        query += "FOREIGN KEY (" + COLUMN_SERVICE_ID + ") REFERENCES ";
        query += Service.TABLE_NAME + "(" + Service.COLUMN_SERVICE_ID + ") ON DELETE CASCADE";
        query += ");";
        return query;
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Returns the service's fields ordered by sequence, ascending. The service_id column is not
     * read back, so the objects do not record which service they belong to.
     */
    public static List<ServiceMetadata> getServiceMetadatas(Service service) {
        List<ServiceMetadata> serviceMetadatas = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String selection = COLUMN_SERVICE_ID + " = ?";
        Cursor serviceMetadataCursor = db.query(TABLE_NAME, new String[]{
                COLUMN_SERVICE_METADATA_CODE,
                COLUMN_CODE,
                COLUMN_DATATYPE,
                COLUMN_DATATYPE_DESCRIPTION,
                COLUMN_DESCRIPTION,
                COLUMN_REQUIRED,
                COLUMN_SEQUENCE,
                COLUMN_VARIABLE
        }, selection, new String[]{service.getService_id()}, null, null, COLUMN_SEQUENCE);
        if (serviceMetadataCursor.moveToFirst()) {
            do {
                ServiceMetadata sm = new ServiceMetadata();
                sm.service_metadata_code = serviceMetadataCursor.getString(0);
                sm.code = serviceMetadataCursor.getString(1);
                sm.datatype = serviceMetadataCursor.getString(2);
                sm.datatype_description = serviceMetadataCursor.getString(3);
                sm.description = serviceMetadataCursor.getString(4);
                sm.required = (serviceMetadataCursor.getInt(5) != 0);
                sm.sequence = serviceMetadataCursor.getInt(6);
                sm.variable = (serviceMetadataCursor.getInt(7) != 0);
                serviceMetadatas.add(sm);
            } while (serviceMetadataCursor.moveToNext());
        }
        serviceMetadataCursor.close();
        return serviceMetadatas;
    }

    /**
     * Replaces all metadata of one service: existing rows are deleted, then each downloaded field
     * is inserted along with its value list. Everything runs in one transaction, so a failure
     * restores the old rows.
     */
    public static void loadBulkData(List<GsonServiceMetadata> serviceMetadatas, Service service) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String whereClause = COLUMN_SERVICE_ID + " = ?";
            db.delete(TABLE_NAME, whereClause, new String[]{service.getService_id()});
            for (GsonServiceMetadata gsm : serviceMetadatas) {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_SERVICE_METADATA_CODE, gsm.getService_metadata_code());
                cv.put(COLUMN_CODE, gsm.getCode());
                cv.put(COLUMN_DATATYPE, gsm.getDatatype());
                cv.put(COLUMN_DATATYPE_DESCRIPTION, gsm.getDatatype_description());
                cv.put(COLUMN_DESCRIPTION, gsm.getDescription());
                cv.put(COLUMN_REQUIRED, gsm.getRequired() ? 1 : 0);
                cv.put(COLUMN_SEQUENCE, gsm.getSequence());
                cv.put(COLUMN_VARIABLE, gsm.getVariable() ? 1 : 0);
                cv.put(COLUMN_SERVICE_ID, service.getService_id());
                // A code already stored under another service clashes on the primary key; insert
                // then returns -1 and skips the row, but the code's values below are still
                // reloaded.
                db.insert(TABLE_NAME, null, cv);
                // Fields with a null or empty value list get no call, so their value rows are not
                // rewritten here.
                if (gsm.getValues() != null && gsm.getValues().size() > 0) {
                    // Starts a transaction nested in the one above; with Android's nested
                    // transactions its writes commit or roll back together with the outer one.
                    ServiceMetadataValue.loadBulkData(gsm.getValues(), gsm.getService_metadata_code());
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public String getService_metadata_code() {
        return service_metadata_code;
    }

    public String getCode() {
        return code;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getDatatype_description() {
        return datatype_description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isVariable() {
        return variable;
    }

    /**
     * Reads the values stored under this field's code, in no set order.
     */
    public List<ServiceMetadataValue> getServiceMetadataValues() {
        return ServiceMetadataValue.getServiceMetadataValuesWithServiceMetadataCode(service_metadata_code);
    }
}
