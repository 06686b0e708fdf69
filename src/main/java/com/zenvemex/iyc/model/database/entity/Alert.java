/*
 * Maps the Alert table: it defines the schema, turns server GsonAlert objects into rows, and reads
 * rows back into Alert objects. Every query goes through
 * ApplicationController.getDatabaseInstance, and most keep only visible rows of one jurisdiction;
 * several also keep only alerts whose category is subscribed or absent. loadBulkData is the write
 * path: in one transaction it upserts a server batch, reloads each alert's links through
 * AlertLink, and deletes that jurisdiction's stored alerts missing from the batch. allArguments
 * and the readers share one fixed column order, and setHidden and setSeen write straight through
 * to the row.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Alert {

	/**
	 * The table name is the class's simple name, so renaming the class also changes the SQL table
	 * name.
	 */
	public static final String TABLE_NAME = Alert.class.getSimpleName();
	
	public static final String COLUMN_ALERT_ID = "alert_id";
	public static final String COLUMN_ALERT_DESCRIPTION = "alert_description";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_HIDDEN = "hidden";
	public static final String COLUMN_HEADING = "heading";
	public static final String COLUMN_IMAGE = "image";
	public static final String COLUMN_LOCATION_LAT = "location_lat";
	public static final String COLUMN_LOCATION_LNG = "location_lng";
	public static final String COLUMN_NOTIFICATION = "notification";
	public static final String COLUMN_PUBLISHED_AT ="published_at";
	public static final String COLUMN_PUBLISHED_TO = "published_to";
	public static final String COLUMN_SEEN = "seen";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_MORE_INFO = "more_info";
	public static final String COLUMN_CATEGORY_ID = "category_id";
	public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

	/**
	 * Holds the server's alert code as a string, although its column is declared INTEGER; every
	 * lookup binds it as a string argument.
	 */
	private String alert_id;
	private String alert_description;
	/**
	 * Dates are held here as Date objects and stored as millisecond counts in REAL columns; date
	 * stays null when the stored value reads as 0 or less.
	 */
	private Date date;
	private boolean hidden;
	private boolean heading;
	private String image;
	private double location_lat;
	private double location_lng;
	private boolean notification;
	private Date published_at;
	private boolean seen;
	private String title;
	private String address;
	private String more_info;
	/**
	 * Queries treat a NULL or 0 category_id as uncategorised through IFNULL(category_id, 0) = 0.
	 */
	private int category_id;
	private String jurisdiction_id;

	public static String getCreateTable(){
		// alert_id alone is the primary key, so one alert code is one row across all
		// jurisdictions; the composite foreign key to AlertCategory on (category_id,
		// jurisdiction_id) deletes an alert along with its category, but only while foreign keys
		// are enabled.
		return "CREATE TABLE "
				+ TABLE_NAME 
				+ "("
				+ COLUMN_ALERT_ID + " INTEGER NOT NULL PRIMARY KEY, "
				+ COLUMN_ALERT_DESCRIPTION + " TEXT, "
				+ COLUMN_DATE + "  REAL, "
				+ COLUMN_HIDDEN + "  INTEGER DEFAULT 0, "
				+ COLUMN_HEADING + "  INTEGER DEFAULT 0, "
				+ COLUMN_IMAGE + "  TEXT, "
				+ COLUMN_LOCATION_LAT + "  REAL, "
				+ COLUMN_LOCATION_LNG + "  REAL, "
				+ COLUMN_NOTIFICATION + "  INTEGER, "
				// dates evaluated as milliseconds so stored with REAL type
				+ COLUMN_PUBLISHED_AT + "  REAL, "
				+ COLUMN_PUBLISHED_TO + "  REAL, "
				+ COLUMN_SEEN + " INTEGER DEFAULT 0, "
				+ COLUMN_TITLE + " TEXT, "
				+ COLUMN_ADDRESS + "  TEXT, "
				+ COLUMN_MORE_INFO + "  TEXT, "
				+ COLUMN_CATEGORY_ID + " INTEGER, "
				+ COLUMN_JURISDICTION_ID + " TEXT NOT NULL, "
				+ "FOREIGN KEY(" + COLUMN_CATEGORY_ID + ", " + COLUMN_JURISDICTION_ID + ") REFERENCES "+ AlertCategory.TABLE_NAME + "(category_id, jurisdiction_id) ON DELETE CASCADE"
				+ ");";

	}
	public static String getDropTable(){
		return "DROP TABLE IF EXISTS " + TABLE_NAME ;
	}
	
	/**
	 * Returns alerts for selected jurisdiction id
	 */
	public static List<Alert> getAlertsWithJurisdictionId(String jurisdiction_id){
		// Keeps visible alerts of the jurisdiction whose category is subscribed in that same
		// jurisdiction, or which have no category; for example, an alert in category 4 appears
		// only if AlertCategory has a row with category_id 4, this jurisdiction_id and subscribed
		// = 1. Rows come newest first by date.
		List<Alert> alertsList = new ArrayList<Alert>();
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Cursor alertsCursor =  db.query(
				TABLE_NAME, allArguments(),
				COLUMN_JURISDICTION_ID + " = ? " +
				"AND " + COLUMN_HIDDEN + " = 0 " +
				"AND (" + COLUMN_CATEGORY_ID + " IN (SELECT category_id FROM " + AlertCategory.TABLE_NAME + " WHERE subscribed = 1 AND jurisdiction_id = " + TABLE_NAME + "." + COLUMN_JURISDICTION_ID + ") " +
				"OR IFNULL(" + COLUMN_CATEGORY_ID+ ", 0) = 0)",
				new String[] { jurisdiction_id }, null, null, COLUMN_DATE + " DESC"
		);
		// moveToFirst returns false on an empty result, so an empty list is returned without
		// reading any row.
		if (alertsCursor.moveToFirst()) {
			do {
				Alert alert = alertFromCursor(alertsCursor);
				alertsList.add(alert);
			} while (alertsCursor.moveToNext());
		}
		alertsCursor.close();
		return alertsList;
	}
	
	
	
	/**
	 * Returns alerts for selected alert category passed into method, if null passed into method then returns all alerts related with jurisdiction id
	 * If alert category is parent then returns all related alerts with category and subcategories
	 */
	public static List<Alert> getAlertsWithCategory(AlertCategory alertCategory){
		List<Alert> alertsList = new ArrayList<Alert>();
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Cursor alertsCursor;
		List<AlertCategory> alertCategoryList = null;
		// With a category, only that category's own alerts are read here and its children are
		// queried further down; the subscription filter is not applied on this path.
		if (alertCategory != null) {
			alertCategoryList = alertCategory.getChildrens();
			alertsCursor =  db.query(
					TABLE_NAME, allArguments(),
					COLUMN_JURISDICTION_ID + " = ? " +
					"AND " + COLUMN_HIDDEN + " = 0 " +
					"AND " + COLUMN_CATEGORY_ID + " = ? ",
					new String[] { alertCategory.getJurisdiction_id(), "" +  alertCategory.getCategory_id() }, null, null, COLUMN_DATE + " DESC");
		}
		else {
			// A null category means every visible alert of the current jurisdiction, whatever its
			// category or subscription state.
			String currentJurisdictionId = ApplicationController.getCurrentJurisdiction().getJurisdiction_id();
			alertsCursor = db.query(TABLE_NAME, allArguments(), COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_HIDDEN + " = 0",
					new String[]{currentJurisdictionId}, null, null, COLUMN_DATE + " DESC");
		}
		if (alertsCursor.moveToFirst()) {
			do {
				Alert alert = alertFromCursor(alertsCursor);
				alertsList.add(alert);
			} while (alertsCursor.moveToNext());
		}
		alertsCursor.close();

		// Each child category gets its own query, bound to the parent's jurisdiction id, and its
		// rows are appended after the parent's; each block is newest first, but the combined list
		// is not re-sorted.
		if (alertCategoryList != null && alertCategoryList.size() > 0) {
			for (AlertCategory childrenAlertCategory : alertCategoryList) {
				alertsCursor = db.query(
						TABLE_NAME, allArguments(),
						COLUMN_JURISDICTION_ID + " = ? " +
						"AND " + COLUMN_HIDDEN + " = 0 " +
						"AND " + COLUMN_CATEGORY_ID + " = ? ",
						new String[] { alertCategory.getJurisdiction_id(), "" +  childrenAlertCategory.getCategory_id()}, null, null, COLUMN_DATE + " DESC");
				if (alertsCursor.moveToFirst()) {
					do {
						Alert alert = alertFromCursor(alertsCursor);
						alertsList.add(alert);
					} while (alertsCursor.moveToNext());
				}
				alertsCursor.close();
			}
		}
		return alertsList;
	}
	
	/**
	 * Returns the latest alert which has heading field 1 and not looked before
	 */
	public static Alert getLastUnreadHeadingAlert(){
		// Only the first row of a newest-first query is read, so the result is the most recent
		// visible, unseen heading alert in a subscribed or uncategorised category, or null if
		// there is none.
		String currentJurisdictionId = ApplicationController.getCurrentJurisdiction().getJurisdiction_id();
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Cursor alertCursor = db.query(TABLE_NAME, new String[]{COLUMN_ALERT_ID, COLUMN_TITLE, COLUMN_IMAGE, COLUMN_JURISDICTION_ID},
				COLUMN_JURISDICTION_ID + " = ?"
						+ " AND " + COLUMN_HEADING + " = 1"
						+ " AND " + COLUMN_SEEN + " = 0"
						+ " AND " + COLUMN_HIDDEN + " = 0 " +
						"AND (" + COLUMN_CATEGORY_ID + " IN (SELECT category_id FROM " + AlertCategory.TABLE_NAME + " WHERE subscribed = 1 AND jurisdiction_id = " + TABLE_NAME + "." + COLUMN_JURISDICTION_ID + ") " +
						"OR IFNULL(" + COLUMN_CATEGORY_ID+ ", 0) = 0)",
				new String[]{"" + currentJurisdictionId}, null, null, COLUMN_DATE + " DESC");
		Alert alert = null;
		if (alertCursor.moveToFirst()) {
			// Only id, title, image and jurisdiction are filled and the other fields keep their
			// defaults; id and jurisdiction are all that setSeen needs to update the row.
			alert = new Alert();
			alert.alert_id = alertCursor.getString(0);
			alert.title = alertCursor.getString(1);
			alert.image = alertCursor.getString(2);
			alert.jurisdiction_id = alertCursor.getString(3);
		}
		alertCursor.close();
		return alert;
	}

	/**
	 * Returns count of visible, unseen alerts of the current jurisdiction in subscribed or no categories
	 */
	public static int getCountOfUnreadAlerts(){
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
		Cursor alertsCursor = db.query(TABLE_NAME, new String[]{COLUMN_ALERT_ID},
				COLUMN_JURISDICTION_ID + " = ?"
						+ " AND " + COLUMN_HIDDEN + " = 0"
						+ " AND " + COLUMN_SEEN + " = 0 " +
						"AND (" + COLUMN_CATEGORY_ID + " IN (SELECT category_id FROM " + AlertCategory.TABLE_NAME + " WHERE subscribed = 1 AND jurisdiction_id = " + TABLE_NAME + "." + COLUMN_JURISDICTION_ID + ") " +
						"OR IFNULL(" + COLUMN_CATEGORY_ID+ ", 0) = 0)",
				new String[]{"" + currentJurisdiction.getJurisdiction_id()}, null, null, null);
		// Counts the matching rows through the cursor rather than with a COUNT query; the filter
		// is that of getAlertsWithJurisdictionId plus seen = 0, applied to the current
		// jurisdiction.
		int unreadCount = alertsCursor.getCount();
		alertsCursor.close();
		return unreadCount;
	}
	
	/**
	 * Returns alert with given id
	 */
	public static Alert getAlertWithId(String alert_id){

		SQLiteDatabase db = ApplicationController.getDatabaseInstance();

		// Looks up by primary key alone, so hidden alerts and alerts of any jurisdiction are
		// returned; the result is null when no row matches.
		Cursor alertCursor = db.query(TABLE_NAME, allArguments(), COLUMN_ALERT_ID + " = ? " ,
				new String[]{"" + alert_id}, null, null, null);

		Alert alert = null;

		if (alertCursor.moveToFirst()) {

			alert = new Alert();

			// Column indexes follow allArguments, the same mapping that alertFromCursor uses.
			alert.alert_id = alertCursor.getString(0);
			alert.alert_description = alertCursor.getString(1);
			long time = alertCursor.getLong(2);
			if (time>0) {
				alert.date = new Date(time);
			}
			alert.hidden = (alertCursor.getInt(3) != 0);
			alert.heading = (alertCursor.getInt(4) != 0);
			alert.image = alertCursor.getString(5);
			alert.location_lat = alertCursor.getDouble(6);
			alert.location_lng = alertCursor.getDouble(7);
			alert.notification = (alertCursor.getInt(8) != 0);

			time = alertCursor.getLong(9);
			alert.published_at = new Date(time);

			alert.seen = (alertCursor.getInt(11) != 0);
			alert.title = alertCursor.getString(12);
			alert.address = alertCursor.getString(13);
			alert.more_info = alertCursor.getString(14);
			alert.category_id = alertCursor.getInt(15);
			alert.jurisdiction_id = alertCursor.getString(16);

		}
		alertCursor.close();

		return alert;
	}

	/**
	 * Stores the given alerts and removes stored alerts of the jurisdiction that are not among them
	 */
	public static void loadBulkData(ArrayList<GsonAlert> alertList, Jurisdiction jurisdiction) {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		// The loop and the delete share one transaction; if any step throws, the catch skips
		// setTransactionSuccessful, and endTransaction then rolls back the whole batch.
		db.beginTransaction();
		try {
			String jurisdiction_id = jurisdiction.getJurisdiction_id();
			String[] newAlertIds = new String[alertList.size()];
			int index = 0;
			for (GsonAlert gsonAlert : alertList) {
				newAlertIds[index++] = gsonAlert.getAlert_code();
				ContentValues values = new ContentValues();
				values.put(COLUMN_ALERT_DESCRIPTION, gsonAlert.getDescription());
				values.put(COLUMN_HEADING, gsonAlert.isHeading() ? 1 : 0);
				if (gsonAlert.getDate_start() != null)
					values.put(COLUMN_DATE, gsonAlert.getDate_start().getTime());
				values.put(COLUMN_IMAGE, gsonAlert.getImage());
				values.put(COLUMN_LOCATION_LAT, gsonAlert.getLatitude());
				values.put(COLUMN_LOCATION_LNG, gsonAlert.getLongitude());
				values.put(COLUMN_PUBLISHED_AT, gsonAlert.getPublished_at().getTime());
				values.put(COLUMN_TITLE, gsonAlert.getTitle());
				values.put(COLUMN_ADDRESS, gsonAlert.getAddress());
				values.put(COLUMN_MORE_INFO, gsonAlert.getMore_info());
				values.put(COLUMN_JURISDICTION_ID, jurisdiction_id);
				// Maps the server category id to the stored one for this jurisdiction; parseInt
				// throws on a non-numeric id, which discards the whole batch through the catch.
				int alertCategory_id = AlertCategory.getAlertCategoryId(Integer.parseInt(gsonAlert.getCategory().getId()), jurisdiction_id);
				if (alertCategory_id != -1) {
					// -1 means no matching stored category
					values.put(COLUMN_CATEGORY_ID, alertCategory_id);
				}
				// An existing row is updated without touching alert_id, hidden or seen, so local
				// hidden and seen state survives a refresh; a new row gets its alert_id here, and
				// the column defaults set hidden and seen to 0.
				if (checkAlert(gsonAlert.getAlert_code()))
					db.update(TABLE_NAME, values, COLUMN_ALERT_ID + " = ?",
							new String[] { gsonAlert.getAlert_code() });
				else {
					values.put(COLUMN_ALERT_ID, gsonAlert.getAlert_code());
					db.insert(TABLE_NAME, null, values);
				}
				// Links are reloaded only when the server sends at least one, so an alert that
				// arrives with an empty link list keeps the links stored for it before.
				if (gsonAlert.getLinks() != null && gsonAlert.getLinks().size() != 0) {
					AlertLink.loadBulkData(gsonAlert.getLinks(), String.valueOf(gsonAlert.getAlert_code()));
				}
			}
			// Builds one placeholder per kept id: with 3 ids, new char[2] becomes "?,?," and the
			// appended "?" gives "?,?,?", bound to deleteArgs [jurisdiction, id1, id2, id3]; an
			// empty batch takes the branch below and deletes every alert of the jurisdiction.
			if (newAlertIds.length > 0) {
				// jurisdiction id first, then the ids of the alerts to keep
				String[] deleteArgs = new String[newAlertIds.length + 1];
				deleteArgs[0] = "" + jurisdiction_id;
				System.arraycopy(newAlertIds, 0, deleteArgs, 1, newAlertIds.length);
				db.delete(TABLE_NAME,
						COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_ALERT_ID + " NOT IN (" + new String(new char[newAlertIds.length - 1]).replace("\0", "?,") +"?)",
						deleteArgs);
			}
			else if (newAlertIds.length == 0)
				db.delete(TABLE_NAME, COLUMN_JURISDICTION_ID + " = ?", new String[] { jurisdiction_id });
			db.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * True when any row has this alert code, whatever its jurisdiction, which matches alert_id
	 * being the primary key on its own.
	 */
	private static boolean checkAlert(String alert_id) {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Cursor duplicateAlertCursor = db.query(TABLE_NAME, new String[]{COLUMN_ALERT_ID},
				COLUMN_ALERT_ID + " = ?", new String[]{alert_id}, null, null, null);
		boolean isDuplicate = false;
		if (duplicateAlertCursor.moveToFirst())
			isDuplicate = true;
		duplicateAlertCursor.close();
		return isDuplicate;
	}
	
	/**
	 * Returns all alert columns in the order read by alertFromCursor
	 */
	public static String[] allArguments()  {
		// This order fixes the cursor indexes that alertFromCursor and getAlertWithId read, so
		// adding a column anywhere but at the end shifts every index after it.
		return new String[]{
				COLUMN_ALERT_ID, 
				COLUMN_ALERT_DESCRIPTION, 
				COLUMN_DATE, 
				COLUMN_HIDDEN, 
				COLUMN_HEADING, 
				COLUMN_IMAGE, 
				COLUMN_LOCATION_LAT, 
				COLUMN_LOCATION_LNG, 
				COLUMN_NOTIFICATION, 
				COLUMN_PUBLISHED_AT, 
				COLUMN_PUBLISHED_TO, 
				COLUMN_SEEN, 
				COLUMN_TITLE,
				COLUMN_ADDRESS,
				COLUMN_MORE_INFO,
				COLUMN_CATEGORY_ID,
				COLUMN_JURISDICTION_ID
		};
	}
	
	/**
	 * Returns Alert instance from cursor
	 */
	public static Alert alertFromCursor(Cursor alertCursor) {
		// Expects a cursor positioned on a row whose columns follow allArguments.
		Alert alert = new Alert();
		alert.alert_id = alertCursor.getString(0);
		alert.alert_description = alertCursor.getString(1);
		// A date of 0 or below leaves date null, while published_at below is always wrapped in a
		// Date.
		long time = alertCursor.getLong(2);
		if (time>0) {
			alert.date = new Date(time);
		}
		alert.hidden = (alertCursor.getInt(3) != 0);
		alert.heading = (alertCursor.getInt(4) != 0);
		alert.image = alertCursor.getString(5);
		alert.location_lat = alertCursor.getDouble(6);
		alert.location_lng = alertCursor.getDouble(7);
		alert.notification = (alertCursor.getInt(8) != 0);
		
		time = alertCursor.getLong(9);
		alert.published_at = new Date(time);
		
		alert.seen = (alertCursor.getInt(11) != 0);
		alert.title = alertCursor.getString(12);
		alert.address = alertCursor.getString(13);
		alert.more_info = alertCursor.getString(14);
		alert.category_id = alertCursor.getInt(15);
		alert.jurisdiction_id = alertCursor.getString(16);
		
		return alert;
	}

	public String getAddress() {
		return address;
	}

	public String getAlert_description() {
		return alert_description;
	}

	public String getAlert_id() {
		return alert_id;
	}

	public Date getDate() {
		return date;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		// Updates the field and then, synchronously, the stored row matched by both id and
		// jurisdiction.
		this.hidden = hidden;
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		ContentValues values = new ContentValues();
		values.put(COLUMN_HIDDEN, hidden ? 1:0);
		db.update(TABLE_NAME, values, COLUMN_ALERT_ID + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?", new String[]{alert_id + "", jurisdiction_id});
	}

	public int getCategory_id() {
		return category_id;
	}

	public String getImage() {
		return image;
	}

	public boolean isHeading() {
		return heading;
	}

	public double getLocation_lat() {
		return location_lat;
	}

	public double getLocation_lng() {
		return location_lng;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		// Same write-through as setHidden; an alert from getLastUnreadHeadingAlert carries both
		// keys, so it can be marked seen directly.
		this.seen = seen;
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		ContentValues values = new ContentValues();
		values.put(COLUMN_SEEN, seen ? 1:0);
		db.update(TABLE_NAME, values, COLUMN_ALERT_ID + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?", new String[]{alert_id + "", jurisdiction_id});
	}

	public boolean isNotification() {
		return notification;
	}

	public Date getPublished_at() {
		return published_at;
	}

	public String getTitle() {
		return title;
	}

	public String getMore_info() {
		return more_info;
	}

	public List<AlertLink> getAlertLinkListWithAlertId() {
		// Links are queried again on each call, not cached on the alert.
		return AlertLink.getAlertLinkListWithAlertId(alert_id);
	}
}
