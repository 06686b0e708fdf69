/*
 * Maps news sources to a SQLite table: it builds the table's create and drop statements, syncs the
 * rows from a category's parsed source list, reads a category's sources back into objects and
 * stamps reload times. loadBulkData works on the database handle it is given, while the reads and
 * the reload stamp use the application's shared database instance. A source's reload time is held
 * both in the object and in its row, and setReloaded_at sets the two together.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An RSS feed of a news category, with the time its entries were last reloaded.
 */
public class NewsSource {
    /**
     * The table is named after the class's simple name, "NewsSource", so renaming the class
     * renames the table.
     */
    public static final String TABLE_NAME = NewsSource.class.getSimpleName();
    public static final String COLUMN_SOURCE_ID = "source_id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_RELOADED_AT = "reloaded_at";

    private String source_id;
    private String url;
    private Date reloaded_at;

    /**
     * reloaded_at holds epoch milliseconds, NULL until the first reload.
     */
    public static String getCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_SOURCE_ID + " TEXT NOT NULL PRIMARY KEY, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_CATEGORY_ID + " TEXT NOT NULL, "
                + COLUMN_RELOADED_AT + " REAL, "
                + "FOREIGN KEY(" + COLUMN_CATEGORY_ID + ") REFERENCES " + NewsCategory.TABLE_NAME + "(" + NewsCategory.COLUMN_CATEGORY_ID + ") ON DELETE CASCADE"
                + ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Stores the category's sources in the caller's transaction: existing rows are updated in
     * place and keep their entries and reload time, sources no longer listed are deleted.
     */
    static void loadBulkData(SQLiteDatabase db, List<GsonCategory.GsonSource> sources, String categoryId) {
        // whereArgs holds the category id first and then each source id in list order. This
        // matches the "category_id = ?" placeholder followed by the NOT IN placeholders of the
        // delete below.
        String[] whereArgs = new String[sources.size() + 1];
        whereArgs[0] = categoryId;
        int i = 1;
        for (GsonCategory.GsonSource source : sources) {
            whereArgs[i++] = source.getId();
            ContentValues values = new ContentValues();
            values.put(COLUMN_URL, source.getUrl());
            values.put(COLUMN_CATEGORY_ID, categoryId);
            // The update matches on source_id alone, so a source already stored under another
            // category is moved to this one rather than duplicated. reloaded_at is not in values,
            // so its stored value is left as it was.
            int updated = db.update(TABLE_NAME, values, COLUMN_SOURCE_ID + " = ?", new String[]{source.getId()});
            // A row is inserted with the id added only when no row matched. insertOrThrow raises
            // an SQLException on failure, which ends the loop before the delete runs.
            if (updated == 0) {
                values.put(COLUMN_SOURCE_ID, source.getId());
                db.insertOrThrow(TABLE_NAME, null, values);
            }
        }
        String selection = COLUMN_CATEGORY_ID + " = ?";
        // With an empty list the NOT IN clause is left out, so the delete removes every source of
        // the category, and whereArgs holds just the category id.
        if (sources.size() > 0) {
            // The char array holds size-1 NUL characters, and each becomes "?,"; then "?)" closes
            // the list, so three sources give "NOT IN (?,?,?)".
            selection += " AND " + COLUMN_SOURCE_ID + " NOT IN ("
                    + new String(new char[sources.size() - 1]).replace("\0", "?,") + "?)";
        }
        db.delete(TABLE_NAME, selection, whereArgs);
    }

    public static List<NewsSource> getNewsSourcesWithCategoryId(String categoryId) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // The projection order fixes the column indexes 0, 1 and 2 read in the loop below.
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{
                        COLUMN_SOURCE_ID,
                        COLUMN_URL,
                        COLUMN_RELOADED_AT
                },
                COLUMN_CATEGORY_ID + " = ?",
                new String[]{categoryId},
                null,
                null,
                null
        );
        List<NewsSource> sources = new ArrayList<>();
        // A category with no rows returns an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                NewsSource source = new NewsSource();
                source.source_id = cursor.getString(0);
                source.url = cursor.getString(1);
                // A never reloaded source (NULL) reads as the epoch.
                source.reloaded_at = new Date(cursor.getLong(2));
                sources.add(source);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sources;
    }

    public String getSource_id() {
        return source_id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * new Date(0) when the source was never reloaded.
     */
    public Date getReloaded_at() {
        return reloaded_at;
    }

    /**
     * Stamps the current time on this object and its row.
     */
    public void setReloaded_at() {
        // The object gets the new time before the write. If no row has this source_id, the update
        // changes nothing, but the object still keeps the new time.
        reloaded_at = Calendar.getInstance().getTime();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        // The time is written as epoch milliseconds, a long, into the REAL column, and read back
        // with getLong.
        values.put(COLUMN_RELOADED_AT, reloaded_at.getTime());
        db.update(TABLE_NAME, values, COLUMN_SOURCE_ID + " = ?", new String[]{source_id});
    }
}
