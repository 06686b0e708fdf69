/*
 * Caches the media attached to one request in a SQLite table keyed by the request's token, with a
 * cascading foreign key to the request table. loadBulkData replaces a token's whole media set from
 * parsed server objects in one transaction. getRequestMediaWithServiceRequestId reads a token's
 * rows back into RequestMedia objects. Creation times pass through as epoch milliseconds in both
 * directions.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonRequestMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class RequestMedia {

    public static final String TABLE_NAME = RequestMedia.class.getSimpleName();

    public static final String COLUMN_MEDIA_CODE = "media_code";
    public static final String COLUMN_CONTENT_TYPE = "content_type";
    public static final String COLUMN_CREATED_DATETIME = "created_datetime";
    public static final String COLUMN_MEDIA_DATA = "media_data";
    public static final String COLUMN_MEDIA_URL = "media_url";
    public static final String COLUMN_TOKEN = "token";

    private int request_media_code;
    private String content_type;
    private Date created_datetime;
    private String media_code;
    private int media_data;
    private String media_url;

    public static String getCreateTable() {
        // media_code is the primary key, so each code can appear only once across all requests.
        // Rows are removed with their Request row when SQLite foreign-key enforcement is on.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_MEDIA_CODE + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_CONTENT_TYPE + " TEXT, " +
                COLUMN_CREATED_DATETIME + " REAL, " +
                COLUMN_MEDIA_DATA + " INTEGER, " +
                COLUMN_MEDIA_URL + " TEXT, " +
                COLUMN_TOKEN + " TEXT NOT NULL, " +
                "FOREIGN KEY("+ COLUMN_TOKEN + ") REFERENCES " + Request.class.getSimpleName() +
                "(token)" +
                " ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static List<RequestMedia> getRequestMediaWithServiceRequestId(String token) {
        final List<RequestMedia> requestMediaList = new ArrayList<RequestMedia>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // The token column is not selected, so cursor indexes 0 to 4 map to the five columns
        // listed here. No ORDER BY is given, so rows come back in whatever order SQLite returns
        // them.
        Cursor requestMediaCursor = db.query(TABLE_NAME, new String[]{
                        COLUMN_MEDIA_CODE,
                        COLUMN_CONTENT_TYPE,
                        COLUMN_CREATED_DATETIME,
                        COLUMN_MEDIA_DATA,
                        COLUMN_MEDIA_URL
                },
                COLUMN_TOKEN + " = ?",
                new String[]{token},
                null,
                null,
                null);
        if (requestMediaCursor.moveToFirst()) {
            do {
                RequestMedia requestMedia = new RequestMedia();
                requestMedia.media_code = requestMediaCursor.getString(0);
                requestMedia.content_type = requestMediaCursor.getString(1);

                // getLong recovers the milliseconds stored from Date.getTime in loadBulkData.
                long createdDateTime = requestMediaCursor.getLong(2);
                requestMedia.created_datetime = new Date(createdDateTime);

                requestMedia.media_data = requestMediaCursor.getInt(3);
                requestMedia.media_url = requestMediaCursor.getString(4);
                requestMediaList.add(requestMedia);
            } while (requestMediaCursor.moveToNext());
        }
        requestMediaCursor.close();

        return requestMediaList;
    }

    public static void loadBulkData(Collection<GsonRequestMedia> medias, Request request) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            // Clearing the token's rows first makes the load a full replacement. If any step below
            // throws, the exception is printed and endTransaction rolls back this delete too, so
            // the previous media stay.
            db.delete(TABLE_NAME, COLUMN_TOKEN + " = ?", new String[]{request.getToken()});
            for (GsonRequestMedia gsonRequestMedia : medias) {

                ContentValues values = new ContentValues();
                values.put(COLUMN_MEDIA_CODE, gsonRequestMedia.getMedia_code());
                values.put(COLUMN_CONTENT_TYPE, gsonRequestMedia.getType());
                // A null creation date throws here, which rolls back the whole batch.
                values.put(COLUMN_CREATED_DATETIME, gsonRequestMedia.getCreated_at().getTime());
                values.put(COLUMN_MEDIA_URL, gsonRequestMedia.getMedia_url());
                values.put(COLUMN_TOKEN, request.getToken());

                // A media code already present, whether in this batch or under another token,
                // makes insert return -1 without throwing. That item is skipped while the others
                // commit.
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    //----FIELDS-----------------------------------------
    public int getRequest_media_code() {
        return request_media_code;
    }

    public void setRequest_media_code(int request_media_code) {
        this.request_media_code = request_media_code;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public Date getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(Date created_datetime) {
        this.created_datetime = created_datetime;
    }

    public String getMedia_code() {
        return media_code;
    }

    public void setMedia_code(String media_code) {
        this.media_code = media_code;
    }

    public int getMedia_data() {
        return media_data;
    }

    public void setMedia_data(int media_data) {
        this.media_data = media_data;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

}
