/*
 * Keeps typology nodes in a SQLite table keyed by node id, with each row pointing at its typology.
 * The public loadBulkData can first drop and recreate the table, then the private overload upserts
 * each parsed node, using doesTypologyNodeExist to choose between update and insert. The select
 * methods return all nodes, the nodes of one typology sorted by visible name, the nodes of every
 * typology in a jurisdiction found through Typology.selectTypologies, or one node by id. Two
 * cursor helpers map the rows and close the cursor.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonTypologyNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TypologyNode {
    private static final String TABLE_NAME = TypologyNode.class.getSimpleName();

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_VISIBLE_NAME = "visible_name";
    /**
     * Holds the owning typology's id; the jurisdiction lookup reaches nodes only through this
     * column.
     */
    private static final String COLUMN_TYPOLOGY = "typology";

    private String id;
    private String typologyId;
    private String visibleName;

    public static String getCreateTable() {
        return String.format("CREATE TABLE %s (" +
                        "%s TEXT NOT NULL PRIMARY KEY, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL" + ")",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_VISIBLE_NAME,
                COLUMN_TYPOLOGY);
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private static void loadBulkData(SQLiteDatabase db, List<GsonTypologyNode> typologyNodeList) {
        for (GsonTypologyNode typologyNode : typologyNodeList) {
            // Nodes without a typology are skipped, since the typology column is NOT NULL and its
            // value comes from getTypology().getId().
            if (typologyNode.getTypology() == null) continue;

            final ContentValues values = new ContentValues();
            values.put(COLUMN_VISIBLE_NAME, typologyNode.getVisibleName());
            values.put(COLUMN_TYPOLOGY, typologyNode.getTypology().getId());

            // Existing ids are updated in place and new ones inserted. If a node appears twice in
            // the list, one row remains, carrying the later visible name and typology. Rows absent
            // from the list are kept unless the table was cleared.
            if (doesTypologyNodeExist(db, typologyNode)) {
                db.update(TABLE_NAME,
                        values,
                        String.format("%s = ?", COLUMN_ID),
                        new String[]{typologyNode.getId()});
            } else {
                // The id goes into values only for inserts; on update it is just the WHERE key and
                // the row keeps it.
                values.put(COLUMN_ID, typologyNode.getId());
                db.insert(TABLE_NAME, null, values);
            }
        }
    }

    public static void loadBulkData(SQLiteDatabase db, List<GsonTypologyNode> typologyNodeList, boolean clearTable) {
        // Dropping and recreating wipes every node, not only those of the listed typologies, so
        // the upsert that follows finds an empty table and inserts each node.
        if (clearTable) {
            db.execSQL(getDropTable());
            db.execSQL(getCreateTable());
        }

        loadBulkData(db, typologyNodeList);
    }

    public static List<TypologyNode> selectTypologyNodes() {
        final SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        final Cursor cursor = db.query(TABLE_NAME,
                listAllColumns(),
                null,
                null,
                null,
                null,
                null,
                null);

        final List<TypologyNode> typologyNodes = fromCursorToListOfTypologyNodes(cursor);
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        return typologyNodes;
    }

    public static List<TypologyNode> selectTypologyNodes(Jurisdiction jurisdiction) {
        // The typology lookup runs and commits in its own transaction before this method begins
        // its transaction.
        final List<Typology> typologies = Typology.selectTypologies(jurisdiction.getJurisdiction_id());
        final List<TypologyNode> typologyNodes = new ArrayList<>();

        final SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        // One query per typology, with results appended in typology order. A jurisdiction with no
        // typologies, or typologies with no nodes, gives an empty list.
        for (Typology typology : typologies) {
            final Cursor cursor = db.query(TABLE_NAME,
                    listAllColumns(),
                    COLUMN_TYPOLOGY + " = ?",
                    new String[]{ typology.getId() },
                    null,
                    null,
                    null,
                    null);

            typologyNodes.addAll(fromCursorToListOfTypologyNodes(cursor));
            cursor.close();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return typologyNodes;
    }

    public static List<TypologyNode> selectTypologyNodes(Typology typology) {
        final SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        // Only this list query passes visible_name as orderBy, so its nodes come back sorted by
        // visible name.
        final Cursor cursor = db.query(TABLE_NAME,
                listAllColumns(),
                COLUMN_TYPOLOGY + " = ?",
                new String[]{ typology.getId() },
                null,
                null,
                COLUMN_VISIBLE_NAME,
                null);

        final List<TypologyNode> typologyNodes = fromCursorToListOfTypologyNodes(cursor);
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        return typologyNodes;
    }

    /**
     * id is the primary key, so at most one row matches; null comes back when none does.
     */
    public static TypologyNode selectTypologyNode(String id) {
        final SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        final Cursor cursor = db.query(TABLE_NAME,
                listAllColumns(),
                COLUMN_ID + " = ?",
                new String[]{ id },
                null,
                null,
                null,
                null);

        final TypologyNode typologyNode = fromCursorToTypologyNode(cursor);
        db.setTransactionSuccessful();
        db.endTransaction();
        return typologyNode;
    }

    private static String[] listAllColumns() {
        // fromCursorToListOfTypologyNodes and fromCursorToTypologyNode read index 0 as id, 1 as
        // visible name and 2 as typology id, so both must change with this order.
        return new String[]{ COLUMN_ID, COLUMN_VISIBLE_NAME, COLUMN_TYPOLOGY };
    }

    /**
     * With no rows the do-while is skipped and an empty list, never null, is returned.
     */
    private static List<TypologyNode> fromCursorToListOfTypologyNodes(Cursor cursor) {
        List<TypologyNode> typologyNodes = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                TypologyNode typologyNode = new TypologyNode();
                typologyNode.setId(cursor.getString(0));
                typologyNode.setVisibleName(cursor.getString(1));
                typologyNode.setTypologyId(cursor.getString(2));
                typologyNodes.add(typologyNode);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return typologyNodes;
    }

    private static TypologyNode fromCursorToTypologyNode(Cursor cursor) {
        TypologyNode typologyNode = null;
        if (cursor.moveToFirst()) {
            typologyNode = new TypologyNode();
            typologyNode.setId(cursor.getString(0));
            typologyNode.setVisibleName(cursor.getString(1));
            typologyNode.setTypologyId(cursor.getString(2));
        }
        cursor.close();
        return typologyNode;
    }

    private static boolean doesTypologyNodeExist(SQLiteDatabase db, GsonTypologyNode typologyNode) {
        final Cursor cursor = db.query(TABLE_NAME,
                new String[]{COLUMN_ID},
                String.format("%s = ?", COLUMN_ID),
                new String[]{typologyNode.getId()},
                null,
                null,
                null);
        // Counts the matching rows instead of reading them; because id is the primary key, the
        // count is 0 or 1.
        final int size = cursor.getCount();
        cursor.close();
        return size != 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    public String getTypologyId() {
        return typologyId;
    }

    public void setTypologyId(String typologyId) {
        this.typologyId = typologyId;
    }

    @Override
    public boolean equals(Object obj) {
        // Ids compare ignoring case, and a null id makes the instance unequal to everything.
        if (obj == null || !(obj instanceof TypologyNode) || this.id == null) return false;
        TypologyNode other = (TypologyNode)obj;
        return this.id.equalsIgnoreCase(other.getId());
    }

    @Override
    public int hashCode() {
        // Locale.ROOT lowercasing makes ids that are equal ignoring case hash alike, e.g. "N1" and
        // "n1"; a null id hashes to 0.
        return id == null ? 0 : id.toLowerCase(Locale.ROOT).hashCode();
    }
}
