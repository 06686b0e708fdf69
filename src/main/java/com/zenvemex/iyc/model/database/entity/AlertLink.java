/*
 * Stores the links attached to alerts, each row holding a description, a URL and the owning
 * alert's id, and reads them back per alert. loadBulkData replaces an alert's whole link set
 * inside one transaction, and getAlertLinkListWithAlertId returns those rows as objects.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonAlertLink;

import java.util.ArrayList;
import java.util.List;

public class AlertLink {
    public static final String  TABLE_NAME = AlertLink.class.getSimpleName();
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_URL = "url";
    public static final String  COLUMN_ALERT_ID = "alert_id";

    private String descritpion;
    private String url;
    private int alertId;

    public AlertLink(){

    }

    public static String getCreateTable(){
        return "CREATE TABLE "
                + TABLE_NAME
                + "(" + COLUMN_DESCRIPTION + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_ALERT_ID + " INTEGER, "
                + "FOREIGN KEY(" + COLUMN_ALERT_ID + ") REFERENCES " + Alert.TABLE_NAME + "(alert_id) ON DELETE CASCADE"
                + ");";
    }

    public static String getDropTable(){
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Delete-then-insert gives full replacement: links missing from the new list disappear. An
     * empty list leaves the alert with no links. Integer.valueOf throws on a non-numeric alertId,
     * which is caught and causes endTransaction to roll back the delete.
     */
    public static void loadBulkData(List<GsonAlertLink> alertLinkList, String alertId){
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try{
            db.delete(
                    TABLE_NAME, COLUMN_ALERT_ID + " = ?",
                    new String[]{ alertId }
            );
            for (GsonAlertLink alertLink : alertLinkList) {
                ContentValues alertLinkContentValues = new ContentValues();
                alertLinkContentValues.put(AlertLink.COLUMN_DESCRIPTION, alertLink.getDescription());
                alertLinkContentValues.put(AlertLink.COLUMN_URL, alertLink.getLink());
                alertLinkContentValues.put(AlertLink.COLUMN_ALERT_ID, Integer.valueOf(alertId));
                db.insert(
                        TABLE_NAME,
                        null,
                        alertLinkContentValues);
            }
            db.setTransactionSuccessful();
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static List<AlertLink> getAlertLinkListWithAlertId(String alertId){
        List<AlertLink> alertLinkList;
        AlertLink alertLink;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Cursor indexes 0 to 2 below follow this projection's order.
        Cursor alertLinkCursor = db.query(
                TABLE_NAME,
                new String[]{COLUMN_DESCRIPTION, COLUMN_URL, COLUMN_ALERT_ID},
                COLUMN_ALERT_ID + " = ? ",
                new String[]{ alertId },
                null,
                null,
                null
        );

        alertLinkList = new ArrayList<AlertLink>();
        if(alertLinkCursor.moveToFirst()){
            do{
                alertLink = new AlertLink();
                alertLink.descritpion = alertLinkCursor.getString(0);
                alertLink.url = alertLinkCursor.getString(1);
                alertLink.alertId = alertLinkCursor.getInt(2);

                alertLinkList.add(alertLink);
            }while(alertLinkCursor.moveToNext());
        }
        alertLinkCursor.close();
       return alertLinkList;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescritpion() {
        return descritpion;
    }

    public void setDescritpion(String descritpion) {
        this.descritpion = descritpion;
    }

    public int getAlertId() {
        return alertId;
    }

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }

}
