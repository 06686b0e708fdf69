/*
 * Maps news category rows to objects that can travel in a Parcel. loadBulkData brings the table in
 * line with the server's category list for one jurisdiction. The static queries read categories
 * back sorted by name, and setSubscribed writes one flag straight to the row. The Parcel
 * constructor reads fields in the order writeToParcel writes them, so the two must change
 * together.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * A news category of a jurisdiction, with the user's subscription to it.
 */
public class NewsCategory implements Parcelable {
    public static final String TABLE_NAME = NewsCategory.class.getSimpleName();
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_SUBSCRIBED = "subscribed";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

    private String category_id;
    private String name;
    private String color;
    private boolean subscribed;
    private String jurisdiction_id;

    /**
     * Parcelable requires this creator to rebuild categories, and arrays of them, from a Parcel.
     */
    public static final Creator<NewsCategory> CREATOR = new Creator<NewsCategory>() {
        public NewsCategory createFromParcel(Parcel pc) {
            return new NewsCategory(pc);
        }

        public NewsCategory[] newArray(int size) {
            return new NewsCategory[size];
        }
    };

    /**
     * Private, so instances come only from a database query or from a Parcel.
     */
    private NewsCategory() {
    }

    private NewsCategory(Parcel pc) {
        category_id = pc.readString();
        name = pc.readString();
        color = pc.readString();
        // The flag travels as an int, 1 for subscribed and 0 otherwise, matching writeToParcel.
        subscribed = pc.readInt() != 0;
        jurisdiction_id = pc.readString();
    }

    /**
     * New rows are subscribed by default.
     */
    public static String getCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_CATEGORY_ID + " TEXT NOT NULL PRIMARY KEY, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_COLOR + " TEXT, "
                + COLUMN_SUBSCRIBED + " INTEGER DEFAULT 1, "
                + COLUMN_JURISDICTION_ID + " TEXT NOT NULL, "
                + "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE"
                + ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Stores the jurisdiction's categories and their sources in one transaction: existing rows are
     * updated in place and keep their subscription, new ones are subscribed, and categories no
     * longer listed are deleted with their sources and entries.
     */
    public static void loadBulkData(ArrayList<GsonCategory> categories, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String jurisdiction_id = jurisdiction.getJurisdiction_id();
        db.beginTransaction();
        try {
            // Slot 0 holds the jurisdiction id, then one slot per category in list order. This
            // matches the placeholders of the delete below.
            String[] whereArgs = new String[categories.size() + 1];
            whereArgs[0] = jurisdiction_id;
            int i = 1;
            for (GsonCategory category : categories) {
                whereArgs[i++] = category.getId();
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME, category.getName());
                values.put(COLUMN_COLOR, category.getColor());
                // values never includes subscribed. So an update keeps the stored choice, and an
                // insert falls back to the column's DEFAULT 1.
                values.put(COLUMN_JURISDICTION_ID, jurisdiction_id);
                // Rows are matched by category id alone, so a stored category with this id is
                // rewritten under this jurisdiction.
                int updated = db.update(TABLE_NAME, values, COLUMN_CATEGORY_ID + " = ?", new String[]{category.getId()});
                if (updated == 0) {
                    values.put(COLUMN_CATEGORY_ID, category.getId());
                    // A failed insert throws, which skips setTransactionSuccessful, so the whole
                    // sync is rolled back.
                    db.insertOrThrow(TABLE_NAME, null, values);
                }
                // Each category's sources are written through the same db, inside this
                // transaction.
                NewsSource.loadBulkData(db, category.getSources(), category.getId());
            }
            String selection = COLUMN_JURISDICTION_ID + " = ?";
            // With an empty list there is no NOT IN clause, so every category of the jurisdiction
            // is deleted and whereArgs holds only the id.
            if (categories.size() > 0) {
                selection += " AND " + COLUMN_CATEGORY_ID + " NOT IN ("
                        + new String(new char[categories.size() - 1]).replace("\0", "?,") + "?)";
            }
            db.delete(TABLE_NAME, selection, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every category of the jurisdiction, subscribed or not, by name.
     */
    public static List<NewsCategory> getNewsCategoriesWithJurisdictionId(String jurisdiction_id) {
        return getNewsCategories(COLUMN_JURISDICTION_ID + " = ?", new String[]{jurisdiction_id});
    }

    /**
     * The jurisdiction's subscribed categories, by name.
     */
    public static List<NewsCategory> getSubscribedNewsCategoriesWithJurisdictionId(String jurisdiction_id) {
        // The flag is bound as the text "1". The column's INTEGER affinity converts it, so it
        // matches rows stored as 1.
        return getNewsCategories(COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_SUBSCRIBED + " = ?", new String[]{jurisdiction_id, "1"});
    }

    private static List<NewsCategory> getNewsCategories(String selection, String[] selectionArgs) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{
                        COLUMN_CATEGORY_ID,
                        COLUMN_NAME,
                        COLUMN_COLOR,
                        COLUMN_SUBSCRIBED,
                        COLUMN_JURISDICTION_ID
                },
                selection,
                selectionArgs,
                null,
                null,
                COLUMN_NAME
        );
        List<NewsCategory> categories = new ArrayList<>();
        // With no matching rows the result is an empty list, not null.
        if (cursor.moveToFirst()) {
            do {
                NewsCategory category = new NewsCategory();
                category.category_id = cursor.getString(0);
                category.name = cursor.getString(1);
                category.color = cursor.getString(2);
                // Any non-zero stored value reads as subscribed.
                category.subscribed = cursor.getInt(3) != 0;
                category.jurisdiction_id = cursor.getString(4);
                categories.add(category);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categories;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getName() {
        return name;
    }

    /**
     * "#RRGGBB".
     */
    public String getColor() {
        return color;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Writes through to this category's row at once.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SUBSCRIBED, subscribed ? 1 : 0);
        // Updates by category id only. If no row has this id, no row changes, but the object's
        // flag has already been set.
        db.update(TABLE_NAME, values, COLUMN_CATEGORY_ID + " = ?", new String[]{category_id});
    }

    /**
     * Queries the source table on each call.
     */
    public List<NewsSource> getNewsSources() {
        return NewsSource.getNewsSourcesWithCategoryId(category_id);
    }

    @Override
    public int describeContents() {
        // 0, since the parcel carries only strings and an int, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category_id);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeInt(subscribed ? 1 : 0);
        dest.writeString(jurisdiction_id);
    }
}
