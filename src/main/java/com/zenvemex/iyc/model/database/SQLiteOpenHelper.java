/*
 * Owns the app's local SQLite database: the framework calls onCreate on first open, onUpgrade when
 * the stored version is below DB_VERSION, and onOpen after either of them. Upgrade first runs
 * dropAllTables and then the same createAllTables that onCreate uses, so every schema change
 * discards cached rows instead of migrating them. The SQL for each table comes from static
 * getCreateTable and getDropTable methods on the entity classes. Foreign keys are switched on per
 * connection in onOpen.
 */
package com.zenvemex.iyc.model.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.AlertLink;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.model.database.entity.Dependency;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.model.database.entity.OriginDevice;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.model.database.entity.RequestMedia;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.database.entity.ServiceMetadataValue;
import com.zenvemex.iyc.model.database.entity.StatusNode;
import com.zenvemex.iyc.model.database.entity.Typology;
import com.zenvemex.iyc.model.database.entity.TypologyNode;

public class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper{

	// Database Version
	private static final int DB_VERSION = 11;

	// Database Name
	private static final String DB_NAME = "DBImproveYourCity";

	static final String ENABLE_FOREIGN_KEYS = "PRAGMA foreign_keys=ON";

	@SuppressLint("SdCardPath")
	public SQLiteOpenHelper(Context context) {
		// A null factory selects the default cursor type; the database file is not opened here but
		// on the first getReadableDatabase or getWritableDatabase call.
		super(context, DB_NAME, null, DB_VERSION);
	}

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL(ENABLE_FOREIGN_KEYS);
        }
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		createAllTables(db);

	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		totalDatabaseCleaning(db);
	}

	/**
	 * Runs for every onUpgrade call, whatever oldVersion and newVersion are.
	 */
	private void totalDatabaseCleaning(SQLiteDatabase db) {
		/* Total database reset */
		ApplicationController.setRequestsUpdateDates(true);
        ApplicationController.setAlertsUpdatedDate(true);
		dropAllTables(db);
		createAllTables(db);
	}

	private void createAllTables(SQLiteDatabase db) {

        // Jurisdiction comes first, and Alert's foreign key names AlertCategory, which is created
        // a few lines before Alert; a new entity table must be added both here and in
        // dropAllTables.
        db.execSQL(Jurisdiction.getCreateTable());

        db.execSQL(Request.getCreateTable());
        db.execSQL(Coordinate.getCreateTable(Coordinate.PERIMETER_TABLE_NAME));
        db.execSQL(Coordinate.getCreateTable(Coordinate.BOUND_TABLE_NAME));
        db.execSQL(CustomButton.getCreateTable());
        db.execSQL(Dependency.getCreateTable());
        db.execSQL(AlertCategory.getCreateTable());
        db.execSQL(NewsCategory.getCreateTable());

        db.execSQL(AlertLink.getCreateTable());
        db.execSQL(Alert.getCreateTable());
        db.execSQL(NewsSource.getCreateTable());
        db.execSQL(NewsEntry.getCreateTable());

        db.execSQL(RequestComment.getCreateTable());
        db.execSQL(RequestMedia.getCreateTable());
        db.execSQL(Service.getCreateTable());
        db.execSQL(ServiceMetadata.getCreateTable());
        db.execSQL(ServiceMetadataValue.getCreateTable());
        db.execSQL(Service.getCreateZoneTable());
        db.execSQL(Typology.getCreateTable());
        db.execSQL(TypologyNode.getCreateTable());
        db.execSQL(StatusNode.getCreateTable());

        db.execSQL(OriginDevice.getCreateTable());
	}

	/**
	 * A table created in createAllTables but missing here would still exist after the drops, and a
	 * CREATE TABLE without IF NOT EXISTS, like Alert's, would then throw during the upgrade.
	 */
	private void dropAllTables(SQLiteDatabase db) {

        db.execSQL(ServiceMetadataValue.getDropTable());
        db.execSQL(ServiceMetadata.getDropTable());
        db.execSQL(Service.getDropTable());


        db.execSQL(RequestMedia.getDropTable());
        db.execSQL(RequestComment.getDropTable());

        db.execSQL(NewsEntry.getDropTable());
        db.execSQL(NewsSource.getDropTable());


        db.execSQL(Alert.getDropTable());
        db.execSQL(NewsCategory.getDropTable());
        db.execSQL(Coordinate.getDropTable(Coordinate.PERIMETER_TABLE_NAME));
        db.execSQL(Coordinate.getDropTable(Coordinate.BOUND_TABLE_NAME));
        db.execSQL(Request.getDropTable());
        db.execSQL(AlertCategory.getDropTable());
        db.execSQL(AlertLink.getDropTable());
        db.execSQL(Dependency.getDropTable());
        db.execSQL(CustomButton.getDropTable());

        db.execSQL(Service.getDropZoneTable());
        db.execSQL(Jurisdiction.getDropTable());

        db.execSQL(Typology.getDropTable());
        db.execSQL(TypologyNode.getDropTable());
        db.execSQL(StatusNode.getDropTable());

        db.execSQL(OriginDevice.getDropTable());
	}
}
