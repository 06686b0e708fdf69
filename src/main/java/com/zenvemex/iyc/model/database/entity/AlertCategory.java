/*
 * Stores alert categories in SQLite, one row per category and jurisdiction pair, and maps those
 * rows to and from objects that can travel between Android components as Parcels. A server feed,
 * given as a GSON category tree, is synced by loadBulkData. It walks the tree through the
 * recursive loadCategories, which updates or inserts rows, and then deletes rows for that
 * jurisdiction whose ids did not appear in the feed. Read methods run queries with the
 * allArguments projection and build objects through alertCategoryFromCursor. That method reads by
 * column position, so the projection and the cursor mapping must keep the same order.
 * setSubscribed writes straight to the database as well as to the field.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonAlertCategory;

import java.util.ArrayList;
import java.util.List;

public class AlertCategory implements Parcelable {
    public static final String TABLE_NAME = AlertCategory.class.getSimpleName();
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_BANNER = "banner";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SUBSCRIBED = "subscribed";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";
    public static final String COLUMN_FATHER_CATEGORY_ID = "father_category_id";

    /**
     * Primary key together with jurisdiction_id, so the same category id can exist once per
     * jurisdiction.
     */
    private int category_id;
    private String color;
    private String name;
    private String icon;
    private boolean subscribed;
    private String banner;
    private int fatherCategoryId;
    private String jurisdiction_id;

    public static final Creator<AlertCategory> CREATOR = new Creator<AlertCategory>() {
        public AlertCategory createFromParcel(Parcel pc) {
            return new AlertCategory(pc);
        }
        public AlertCategory[] newArray(int size) {
            return new AlertCategory[size];
        }
    };

    public AlertCategory() {}

    /**
     * Reads the values in exactly the order writeToParcel writes them. Any field added to one
     * method must be added at the same position in the other.
     */
    public AlertCategory(Parcel pc) {
        category_id = pc.readInt();
        color = pc.readString();
        name = pc.readString();
        icon = pc.readString();
        subscribed = pc.readInt() != 0;
        jurisdiction_id = pc.readString();
    }

    /**
     * The key is composite (category_id, jurisdiction_id). The self-referencing foreign key links
     * a child to its parent within the same jurisdiction, so deleting a parent cascades to its
     * children, and deleting a jurisdiction cascades to all its categories. SQLite honours these
     * cascades only when foreign key support is on for the connection.
     */
    public static String getCreateTable() {
        return "CREATE TABLE "
                + TABLE_NAME
                + "(" + COLUMN_CATEGORY_ID + " INTEGER NOT NULL, "
                + COLUMN_BANNER + " TEXT, "
                + COLUMN_COLOR + " TEXT, "
                + COLUMN_ICON + " TEXT, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_SUBSCRIBED + " INTEGER DEFAULT 1, "
                + COLUMN_JURISDICTION_ID + " TEXT NOT NULL, "
                + COLUMN_FATHER_CATEGORY_ID + " INTEGER, "
                + "PRIMARY KEY (" + COLUMN_CATEGORY_ID + ", " + COLUMN_JURISDICTION_ID + "),"
                + "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE,"
                + "FOREIGN KEY(" + COLUMN_FATHER_CATEGORY_ID + ", " + COLUMN_JURISDICTION_ID + ") REFERENCES " + TABLE_NAME + "( " + COLUMN_CATEGORY_ID  + ", "  + COLUMN_JURISDICTION_ID + ") ON DELETE CASCADE"
                + ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * When areAlls is true, every category of the jurisdiction is returned and onlySubscribed is
     * ignored. Otherwise rows are filtered on subscribed = 1 (onlySubscribed true) or subscribed =
     * 0 (false). An unknown jurisdiction yields an empty list.
     */
    public static List<AlertCategory> getAlertCategoryWithJurisdictionId(String jurisdiction_id, boolean onlySubscribed, boolean areAlls) {
        List<AlertCategory> alertCategoryList = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor alertCategoryCursor;
        if(areAlls) {
            alertCategoryCursor = db.query(
                    TABLE_NAME,
                    allArguments(),
                    COLUMN_JURISDICTION_ID + " = ? ",
                    new String[]{jurisdiction_id},
                    null,
                    null,
                    null
            );
        }
        else {
            // The flag is bound as the text "1" or "0", which matches the integer values that
            // setSubscribed and the column default store.
            int subscribedValue = onlySubscribed ? 1 : 0;
            alertCategoryCursor = db.query(
                    TABLE_NAME,
                    allArguments(),
                    COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_SUBSCRIBED + " = ? ",
                    new String[]{jurisdiction_id, ""+subscribedValue},
                    null,
                    null,
                    null
            );
        }
        // moveToFirst returns false on an empty result, so the do/while body runs only when there
        // is at least one row.
        if (alertCategoryCursor.moveToFirst()) {
            do {
                AlertCategory alertCategory = alertCategoryFromCursor(alertCategoryCursor);
                alertCategoryList.add(alertCategory);
            } while (alertCategoryCursor.moveToNext());
        }
        alertCategoryCursor.close();
        return alertCategoryList;
    }

    /**
     * This methods is called when new versions of this entity are loaded. We need to store the new
     * data in the DB. In order to achieve that deleting the non-existing categories in the feed
     * is performed.
     *
     * @param alertCategories
     * @param jurisdiction
     */
    public static void loadBulkData(GsonAlertCategory alertCategories, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // The upserts and the delete share one transaction. If anything throws, for example a
        // non-numeric id in loadCategories, setTransactionSuccessful is skipped and endTransaction
        // rolls everything back.
        db.beginTransaction();
        try {
            List<String> loadedCategoriesIdsList = loadCategories(alertCategories.getChildren(), null, jurisdiction);
            String loadedCategoriesIds[] = loadedCategoriesIdsList.toArray(new String[loadedCategoriesIdsList.size()]);
            // If the feed contained no categories, the delete is skipped entirely, so existing
            // rows for the jurisdiction stay in place.
            if(loadedCategoriesIds.length > 0) {
                // The jurisdiction id is bound first, followed by the loaded category ids
                String[] whereArgs = new String[loadedCategoriesIds.length + 1];
                whereArgs[0] = jurisdiction.getJurisdiction_id();
                System.arraycopy(loadedCategoriesIds, 0, whereArgs, 1, loadedCategoriesIds.length);
                // The placeholder list is built from length minus one "?," pieces plus a final
                // "?". For 3 loaded ids, new char[2] becomes "?,?," and then "?,?,?", which lines
                // up with whereArgs[1..3].
                db.delete(
                        TABLE_NAME,
                        COLUMN_JURISDICTION_ID + " = ?"
                                + " AND "
                                + COLUMN_CATEGORY_ID + " NOT IN (" + new String(new char[loadedCategoriesIds.length - 1]).replace("\0", "?,") + "?)",
                        whereArgs
                );
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * This method recursively loads the categories.
     * The method checks if the received categories already exist in the DB. It they already exist
     * the database already here is updated, otherwise a new category is inserte into the
     * database.
     * In order to remove the possible delete categories in the back-end, it stores the id's
     * of all the loaded categories. When the database load has finish with a success it will
     * return all the categories that were loaded by this. This information is important for the
     * {@link #loadBulkData(GsonAlertCategory, Jurisdiction)} method that uses this information
     * in order to delete from the database categories that no longer existe in the back-end.
     *
     * @param alertCategories Alert category GSON list
     * @param fatherCategory GSON Father category. This needs to be passed as a parameter because
     *                       when the categories children's are loaded the father category needs to be
     *                       provided
     * @param jurisdiction Alert category load of this jurisdiction
     * @return  list of the category id's that were loaded into the database by this method.
     *
     * @see #loadBulkData(GsonAlertCategory, Jurisdiction)
     */
    public static List<String> loadCategories(ArrayList<GsonAlertCategory> alertCategories, GsonAlertCategory fatherCategory, Jurisdiction jurisdiction) {
        // The traversal is depth-first: each category is written before its children, so a parent
        // row already exists when its children reference it.
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        List<String> loadedCategoriesIds = new ArrayList<>();
        for (GsonAlertCategory alertCategory : alertCategories) {
            loadedCategoriesIds.add(alertCategory.getId());
            ContentValues alertCategoryContentValues = new ContentValues();
            alertCategoryContentValues.put(COLUMN_NAME, alertCategory.getName());
            alertCategoryContentValues.put(COLUMN_ICON, alertCategory.getIcon());
            alertCategoryContentValues.put(COLUMN_BANNER, alertCategory.getBanner());
            alertCategoryContentValues.put(COLUMN_JURISDICTION_ID, jurisdiction.getJurisdiction_id());
            // Only children get a father id. Top-level categories are passed a null fatherCategory
            // and leave the column out of the values.
            if(fatherCategory != null)
                alertCategoryContentValues.put(COLUMN_FATHER_CATEGORY_ID, fatherCategory.getId());
            // Integer.parseInt throws on a non-numeric id, which aborts the whole sync in
            // loadBulkData. The update path leaves the subscribed column untouched, so a user's
            // subscription choice survives a refresh.
            if(getAlertCategoryId(Integer.parseInt(alertCategory.getId()),jurisdiction.getJurisdiction_id()) != -1) {
                db.update(
                        TABLE_NAME,
                        alertCategoryContentValues,
                        COLUMN_CATEGORY_ID + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?",
                        new String[]{alertCategory.getId(), jurisdiction.getJurisdiction_id()}
                );
            }
            else{
                // The key column is added only on insert, because on update it is already fixed by
                // the WHERE clause. A new row gets subscribed = 1 from the column default.
                alertCategoryContentValues.put(AlertCategory.COLUMN_CATEGORY_ID, alertCategory.getId());
                db.insert(
                        TABLE_NAME,
                        null,
                        alertCategoryContentValues);
            }

            // Descendant ids are appended after their parent's id, so the returned list covers the
            // whole subtree that loadBulkData compares against.
            if(alertCategory.getChildren() != null && alertCategory.getChildren().size() > 0)
                loadedCategoriesIds.addAll(loadCategories(alertCategory.getChildren(), alertCategory, jurisdiction));
        }
        return loadedCategoriesIds;
    }

    /**
     * Works as an existence check: returns the given id when a matching row exists for that
     * jurisdiction, otherwise -1.
     */
    public static int getAlertCategoryId(int id, String jurisdictionId){
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String categoryId = Integer.toString(id);
        Cursor alertCategoryCursor = db.query(
                TABLE_NAME,
                new String[]{ COLUMN_CATEGORY_ID},
                COLUMN_CATEGORY_ID + " = ? AND "
                        + COLUMN_JURISDICTION_ID + " = ?",
                new String[]{ categoryId,jurisdictionId },
                null,
                null,
                null
        );
        if( !alertCategoryCursor.moveToFirst()){
            alertCategoryCursor.close();
            return -1;
        }
        alertCategoryCursor.close();
        return id;
    }



    /**
     * Matches on category id alone, across all jurisdictions, and returns the name of the first
     * row the cursor yields, or null when there is none.
     */
    public static String getAlertNameFromCategoryId(int alertCategoryId){
        String categoryName = null;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String categoryId = Integer.toString(alertCategoryId);
        Cursor alertCategoryCursor = db.query(
                TABLE_NAME,
                new String[]{COLUMN_NAME},
                AlertCategory.COLUMN_CATEGORY_ID + " = ?",
                new String[]{ categoryId },
                null,
                null,
                null
        );
        if( alertCategoryCursor.moveToFirst()){

            categoryName = alertCategoryCursor.getString(0);
            alertCategoryCursor.close();
        }
        else
            alertCategoryCursor.close();
        return categoryName;
    }

    /**
     * The column order here defines the indexes that alertCategoryFromCursor reads (0 = id, 6 =
     * father id, 7 = jurisdiction id).
     */
    public static String[] allArguments(){
        return new String[]{
                AlertCategory.COLUMN_CATEGORY_ID,
                AlertCategory.COLUMN_BANNER,
                AlertCategory.COLUMN_COLOR,
                AlertCategory.COLUMN_ICON,
                AlertCategory.COLUMN_NAME,
                AlertCategory.COLUMN_SUBSCRIBED,
                AlertCategory.COLUMN_FATHER_CATEGORY_ID,
                AlertCategory.COLUMN_JURISDICTION_ID
        };
    }

    /**
     * Expects a cursor positioned on a row that was queried with allArguments.
     */
    public static AlertCategory alertCategoryFromCursor(Cursor alertCategoryCursor) {
        AlertCategory alertCategory = new AlertCategory();

        alertCategory.category_id = alertCategoryCursor.getInt(0);
        alertCategory.banner = alertCategoryCursor.getString(1);
        alertCategory.color = alertCategoryCursor.getString(2);
        alertCategory.icon = alertCategoryCursor.getString(3);
        alertCategory.name = alertCategoryCursor.getString(4);
        alertCategory.subscribed = alertCategoryCursor.getInt(5) != 0;
        alertCategory.fatherCategoryId = alertCategoryCursor.getInt(6);
        alertCategory.jurisdiction_id = alertCategoryCursor.getString(7);

        return alertCategory;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public int getFatherCategoryId() {
        return fatherCategoryId;
    }

    public void setFatherCategoryId(int fatherCategoryId) {
        this.fatherCategoryId = fatherCategoryId;
    }

    public String getIcon(){
        return icon;
    }

    public String getColor(){
        return color;
    }

    public String getBanner(){
        return banner;
    }

    public String getName(){
        return name;
    }

    public boolean getSubscribed(){
        return subscribed;
    }

    /**
     * Finds rows in the same jurisdiction whose father id equals this category's id. It needs both
     * category_id and jurisdiction_id to be set, as they are on objects built from a cursor.
     */
    public List<AlertCategory> getChildrens() {
        List<AlertCategory> alertCategoryList = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor alertCategoryCursor = db.query(
                TABLE_NAME,
                allArguments(),
                COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_FATHER_CATEGORY_ID + " = ?",
                new String[]{jurisdiction_id, ""+category_id},
                null,
                null,
                null
        );
        if (alertCategoryCursor.moveToFirst()) {
            do {
                AlertCategory alertCategory = alertCategoryFromCursor(alertCategoryCursor);
                alertCategoryList.add(alertCategory);
            } while (alertCategoryCursor.moveToNext());
        }
        alertCategoryCursor.close();
        return alertCategoryList;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the same two fields as the table's primary key.
        return o instanceof AlertCategory
                ? this.category_id == ((AlertCategory) o).getCategory_id() && this.jurisdiction_id.equals(((AlertCategory) o).getJurisdiction_id())
                : false;
    }

    @Override
    public int hashCode() {
        // Combines the same two key fields that equals compares, so equal objects hash alike. For
        // example, id 5 gives 155 plus the jurisdiction id's hash.
        return 31 * category_id + (jurisdiction_id == null ? 0 : jurisdiction_id.hashCode());
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Persists immediately. The boolean is stored as 1 or 0, and the update matches this object's
     * category and jurisdiction pair.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues alertCategoryContentValues = new ContentValues();
        alertCategoryContentValues.put(COLUMN_SUBSCRIBED, subscribed);
        db.update(
                TABLE_NAME,
                alertCategoryContentValues,
                COLUMN_CATEGORY_ID + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?",
                new String[]{""+category_id, jurisdiction_id}
        );
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public void setJurisdiction_id(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    public List<Alert> getAlerts(){
       return Alert.getAlertsWithCategory(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeInt(category_id);
        dest.writeString(color);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeInt(subscribed ? 1 : 0);
        dest.writeString(jurisdiction_id);
    }
}
