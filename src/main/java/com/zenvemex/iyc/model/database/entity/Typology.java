/*
 * Caches typologies per jurisdiction in a SQLite table keyed by typology id. loadBulkData replaces
 * all rows of one jurisdiction with a parsed list. Each select method runs inside its own
 * transaction on ApplicationController's shared database and hands its cursor to a mapping helper,
 * which fills Typology objects and closes the cursor. The jurisdiction column is used only for
 * filtering and is not carried on the objects.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonTypology;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Typology {
    private static final String TABLE_NAME = Typology.class.getSimpleName();

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_JURISDICTION = "jurisdiction";
    private static final String COLUMN_VISIBLE_NAME = "visible_name";

    private String id;
    private String name;
    private String visibleName;

    public static String getCreateTable() {
        // id is the primary key, so a typology id can be stored under only one jurisdiction at a
        // time.
        return String.format("CREATE TABLE %s (" +
                        "%s TEXT NOT NULL PRIMARY KEY, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL" + ")",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_NAME,
                COLUMN_JURISDICTION,
                COLUMN_VISIBLE_NAME);
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static void loadBulkData(SQLiteDatabase db, String jurisdictionId, List<GsonTypology> typologies) {
        // Clearing the jurisdiction first makes the load a replace: ids missing from the new list
        // disappear, and an empty list just empties that jurisdiction.
        db.delete(TABLE_NAME, COLUMN_JURISDICTION + " = ?", new String[]{ jurisdictionId });

        for (GsonTypology typology : typologies) {
            final ContentValues values = new ContentValues();
            values.put(COLUMN_ID, typology.getId());
            values.put(COLUMN_NAME, typology.getName());
            values.put(COLUMN_VISIBLE_NAME, typology.getVisibleName());
            values.put(COLUMN_JURISDICTION, jurisdictionId);
            // An id that is already stored, whether it is repeated in the list or kept under
            // another jurisdiction, breaks the primary key. insert then returns -1 without
            // throwing, and the existing row stays as it was.
            db.insert(TABLE_NAME, null, values);
        }
    }

    public static List<Typology> selectTypologies() {
        final SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        // No ORDER BY is passed, so rows from every jurisdiction come back in whatever order
        // SQLite yields.
        final Cursor cursor = db.query(TABLE_NAME,
                listAllFields(),
                null,
                null,
                null,
                null,
                null);

        final List<Typology> typologies = fromCursorToTypologyList(cursor);
        db.setTransactionSuccessful();
        db.endTransaction();
        return typologies;
    }

    public static List<Typology> selectTypologies(String jurisdiction_id) {
        final SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        final Cursor cursor = db.query(TABLE_NAME,
                listAllFields(),
                COLUMN_JURISDICTION + " = ?",
                new String[]{ jurisdiction_id },
                null,
                null,
                null);

        final List<Typology> typologies = fromCursorToTypologyList(cursor);
        db.setTransactionSuccessful();
        db.endTransaction();
        return typologies;
    }

    /**
     * Because id is the primary key, at most one row matches, and fromCursorToTypology returns
     * null when none does.
     */
    public static Typology selectTypology(String typologyId) {
        final SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        final Cursor cursor = db.query(TABLE_NAME,
                listAllFields(),
                COLUMN_ID + " = ?",
                new String[]{ typologyId },
                null,
                null,
                null);

        final Typology typology = fromCursorToTypology(cursor);
        db.setTransactionSuccessful();
        db.endTransaction();
        return typology;
    }

    private static Typology fromCursorToTypology(Cursor cursor) {
        Typology typology = null;
        if (cursor.moveToFirst()) {
            typology = new Typology();
            typology.setId(cursor.getString(0));
            typology.setName(cursor.getString(1));
            typology.setVisibleName(cursor.getString(2));
        }
        cursor.close();
        return typology;
    }

    /**
     * Never returns null: with no rows the do-while is skipped and an empty list comes back.
     * Indexes 0, 1 and 2 follow listAllFields as id, name and visible name.
     */
    @NonNull
    private static List<Typology> fromCursorToTypologyList(Cursor cursor) {
        final List<Typology> typologies = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                final Typology typology = new Typology();
                typology.setId(cursor.getString(0));
                typology.setName(cursor.getString(1));
                typology.setVisibleName(cursor.getString(2));
                typologies.add(typology);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return typologies;
    }

    /**
     * Shared by every query here; reordering it means changing the indexes in both mapping
     * helpers.
     */
    private static String[] listAllFields() {
        return new String[]{ COLUMN_ID, COLUMN_NAME, COLUMN_VISIBLE_NAME };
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

    public String getVisibleName() {
        return visibleName;
    }

    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    @Override
    public boolean equals(Object obj) {
        // Ids compare ignoring case, and a null id makes the instance unequal to everything,
        // itself included.
        if (obj == null || !(obj instanceof Typology) || this.id == null) return false;
        Typology other = (Typology)obj;
        return this.id.equalsIgnoreCase(other.getId());
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT keeps the hash independent of the device locale and matches
        // equals, so "AB" and "ab" both hash as "ab"; a null id hashes to 0.
        return id == null ? 0 : id.toLowerCase(Locale.ROOT).hashCode();
    }
}
