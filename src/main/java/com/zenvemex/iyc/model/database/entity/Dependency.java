/*
 * Names the table and columns for a jurisdiction's dependencies and builds the SQL that creates
 * and drops that table.
 */
package com.zenvemex.iyc.model.database.entity;

/**
 * A dependency (office) of a jurisdiction (table only).
 */
public class Dependency {
    public static final String TABLE_NAME = Dependency.class.getSimpleName();
    public static final String COLUMN_DEPENDENCY_ID = "dependency_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

    public static String getCreateTable() {
        // Each row is keyed by dependency_id. When foreign keys are enforced, the rows are deleted
        // along with their jurisdiction row.
        return "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_DEPENDENCY_ID + " TEXT NOT NULL PRIMARY KEY, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_JURISDICTION_ID + " TEXT NOT NULL, "
                + "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE"
                + ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
