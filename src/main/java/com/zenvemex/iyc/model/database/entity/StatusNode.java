/*
 * Stores and reads a status record tied to a request token in a SQLite table. loadBulkData
 * replaces a request's rows with one row built from a parsed GsonStatusNode. selectStatusNode
 * reads that row back through the shared database from ApplicationController and maps the first
 * match onto a StatusNode.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonStatusNode;

public class StatusNode {
    /**
     * The table is named after the class, so renaming the class changes which table is read and
     * written.
     */
    private static final String TABLE_NAME = StatusNode.class.getSimpleName();

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_VISIBLE_NAME = "visible_name";
    private static final String COLUMN_TYPOLOGY_NODE_ID = "typology_node_id";
    /**
     * Holds the request token; it is only written and used as a filter, never read back into a
     * StatusNode.
     */
    private static final String COLUMN_REQUEST = "request";

    private String id;
    private String typologyNodeId;
    private String visibleName;

    public static String getCreateTable() {
        return String.format("CREATE TABLE %s (" +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL" + ")",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_VISIBLE_NAME,
                COLUMN_TYPOLOGY_NODE_ID,
                COLUMN_REQUEST);
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static void loadBulkData(SQLiteDatabase db, String requestId, GsonStatusNode status) {
        // Deleting the request's rows first makes a reload replace rather than add, so after two
        // successful calls for one requestId only the latest status remains.
        db.delete(TABLE_NAME, COLUMN_REQUEST + " = ?", new String[]{ requestId });

        final ContentValues values = new ContentValues();
        values.put(COLUMN_VISIBLE_NAME, status.getVisibleName());
        values.put(COLUMN_REQUEST, requestId);
        values.put(COLUMN_TYPOLOGY_NODE_ID, status.getTypologyNodeId());
        values.put(COLUMN_ID, status.getId());
        // Every column is NOT NULL, so a null field from the GsonStatusNode makes this insert
        // fail; SQLiteDatabase.insert returns -1 instead of throwing, and the request is then left
        // with no row.
        db.insert(TABLE_NAME, null, values);
    }

    public static StatusNode selectStatusNode(Request request) {
        final SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        final Cursor cursor = db.query(TABLE_NAME,
                listAllColumns(),
                COLUMN_REQUEST + " = ?",
                new String[]{request.getToken()},
                null,
                null,
                null,
                null);

        // Yields null when no row has this token; if several rows match, only the first row the
        // cursor returns is used.
        final StatusNode statusNode = fromCursorToStatusNode(cursor);
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        return statusNode;
    }

    private static String[] listAllColumns() {
        // The order matters: fromCursorToStatusNode reads index 0 as id, 1 as visible name and 2
        // as typology node id.
        return new String[]{COLUMN_ID, COLUMN_VISIBLE_NAME, COLUMN_TYPOLOGY_NODE_ID};
    }

    private static StatusNode fromCursorToStatusNode(Cursor cursor) {
        StatusNode statusNode = null;
        if (cursor.moveToFirst()) {
            statusNode = new StatusNode();
            statusNode.setId(cursor.getString(0));
            statusNode.setVisibleName(cursor.getString(1));
            statusNode.setTypologyNodeId(cursor.getString(2));
        }
        cursor.close();
        return statusNode;
    }

    public String getVisibleName() {
        return visibleName;
    }

    private void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    public String getTypologyNodeId() {
        return typologyNodeId;
    }

    public void setTypologyNodeId(String typologyNodeId) {
        this.typologyNodeId = typologyNodeId;
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        // Ids compare ignoring case, so "A1" equals "a1"; an instance whose id is null equals
        // nothing, not even itself.
        if (obj == null || !(obj instanceof StatusNode) || this.id == null) return false;
        StatusNode other = (StatusNode)obj;
        return this.id.equalsIgnoreCase(other.getId());
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
