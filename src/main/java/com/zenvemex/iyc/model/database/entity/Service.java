/*
 * Stores service definitions in SQLite and reads them back as Service objects. Two tables share
 * one column set. The main table is merged per jurisdiction by loadBulkData, which inserts or
 * updates each service and then deletes ids missing from the batch. The zones table is dropped,
 * recreated and refilled on every loadBulkDataForZone call. Every query that builds Service
 * objects takes its column list from allArguments and maps rows with serviceFromCursor, so the two
 * must keep the same order. A row whose service_group equals another row's service_id counts as
 * that row's child, which getSelectableServices relies on.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Service {

    /**
     * Table names come from the class's simple name, so renaming the class renames the tables in
     * any schema created afterwards.
     */
    public static final String TABLE_NAME = Service.class.getSimpleName();
    /**
     * Holds only the services of the latest zone load. Its columns match the main table in a
     * different order, which does not matter because every read names its columns.
     */
    public static final String TABLE_NAME_ZONES = Service.class.getSimpleName() + "Zones";

    public static final String COLUMN_SERVICE_ID = "service_id";
    public static final String COLUMN_SERVICE_CODE = "service_code";
    public static final String COLUMN_SERVICE_GROUP = "service_group";
    public static final String COLUMN_HAS_METADATA = "has_metadata";
    public static final String COLUMN_SOCIAL = "social";
    public static final String COLUMN_KEYWORDS = "keywords";
    public static final String COLUMN_PUBLIC_REQUESTS = "public_requests";
    public static final String COLUMN_RELOADED_AT = "reloaded_at";
    public static final String COLUMN_SERVICE_DESCRIPTION = "service_description";
    public static final String COLUMN_SERVICE_ICON_URL = "service_icon_url";
    public static final String COLUMN_SERVICE_NAME = "service_name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_UPDATED_DATETIME = "updated_datetime";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";
    public static final String COLUMN_TYPOLOGY = "typology_name";

    /**
     * Set only by serviceFromCursor: booleans come from stored 0/1 integers and dates from stored
     * epoch milliseconds.
     */
    private String service_code;
    private String service_group;
    private String service_id;
    private boolean has_metadata;
    private boolean social;
    private String keywords;
    private boolean public_requests;
    private Date reloaded_at;
    private String service_description;
    private String service_icon_url;
    private String service_name;
    private int type;
    private Date updated_datetime;
    private String jurisdiction_id;
    /**
     * Holds the typology_name column, the same id that getSelectableServices filters on.
     */
    private String typologyId;

    /**
     * Builds the main table's DDL: service_id is the primary key, and every row must name a
     * jurisdiction whose deletion cascades to its services when foreign keys are enforced.
     */
    public static String getCreateTable() {
        String query = "CREATE TABLE ";
        query += TABLE_NAME + "(";
        query += COLUMN_SERVICE_ID + " TEXT NOT NULL PRIMARY KEY, ";
        query += COLUMN_HAS_METADATA + " INTEGER, ";
        query += COLUMN_KEYWORDS + " TEXT, ";
        query += COLUMN_PUBLIC_REQUESTS + " INTEGER, ";
        query += COLUMN_RELOADED_AT + " REAL, ";
        query += COLUMN_SERVICE_DESCRIPTION + " TEXT, ";
        query += COLUMN_SERVICE_CODE + " TEXT, ";
        query += COLUMN_SERVICE_ICON_URL + " TEXT, ";
        query += COLUMN_SERVICE_NAME + " TEXT, ";
        query += COLUMN_SOCIAL + " INTEGER, ";
        query += COLUMN_TYPE + " INTEGER, ";
        query += COLUMN_UPDATED_DATETIME + " REAL, ";
        query += COLUMN_SERVICE_GROUP + " TEXT, ";
        query += COLUMN_TYPOLOGY + " TEXT, ";
        query += COLUMN_JURISDICTION_ID + " TEXT NOT NULL, ";
        query += "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES ";
        query += Jurisdiction.TABLE_NAME + "(" + COLUMN_JURISDICTION_ID + ") ON DELETE CASCADE";
        query += ");";
        return query;
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Same DDL as getCreateTable but for the zones table; resetZoneTable runs it right after
     * dropping the old table.
     */
    public static String getCreateZoneTable() {
        String query = "CREATE TABLE ";
        query += TABLE_NAME_ZONES + "(";
        query += COLUMN_SERVICE_ID + " TEXT NOT NULL PRIMARY KEY, ";
        query += COLUMN_HAS_METADATA + " INTEGER, ";
        query += COLUMN_KEYWORDS + " TEXT, ";
        query += COLUMN_PUBLIC_REQUESTS + " INTEGER, ";
        query += COLUMN_RELOADED_AT + " REAL, ";
        query += COLUMN_SERVICE_DESCRIPTION + " TEXT, ";
        query += COLUMN_SERVICE_ICON_URL + " TEXT, ";
        query += COLUMN_SERVICE_NAME + " TEXT, ";
        query += COLUMN_SERVICE_CODE + " TEXT, ";
        query += COLUMN_SOCIAL + " INTEGER, ";
        query += COLUMN_TYPE + " INTEGER, ";
        query += COLUMN_UPDATED_DATETIME + " REAL, ";
        query += COLUMN_SERVICE_GROUP + " TEXT, ";
        query += COLUMN_TYPOLOGY + " TEXT, ";
        query += COLUMN_JURISDICTION_ID + " TEXT NOT NULL, ";
        query += "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES ";
        query += Jurisdiction.TABLE_NAME + "(" + COLUMN_JURISDICTION_ID + ") ON DELETE CASCADE";
        query += ");";
        return query;
    }

    public static String getDropZoneTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME_ZONES;
    }

    /**
     * Merges a downloaded service list into the main table for one jurisdiction inside one
     * transaction. Each id is inserted or updated according to checkService, then stored services
     * of this jurisdiction that are absent from the list are deleted. Columns not set here (type,
     * reloaded_at, updated_datetime) are left as they were on update, so a recorded reload time
     * survives a refresh.
     */
    public static void loadBulkData(List<GsonService> services, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String jurisdiction_id = jurisdiction.getJurisdiction_id();
            // Collects every loaded id in list order; these become the bound values of the NOT IN
            // clause below.
            String[] idArgs = new String[services.size()];
            int i = 0;
            for (GsonService gsonService : services) {
                idArgs[i++] = gsonService.getId();
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_SERVICE_ID, gsonService.getId());
                cv.put(COLUMN_SERVICE_CODE, gsonService.getService_code());
                cv.put(COLUMN_SERVICE_GROUP, gsonService.getGroup());
                cv.put(COLUMN_HAS_METADATA, (gsonService.isMetadata() ? 1 : 0));
                cv.put(COLUMN_SOCIAL, (gsonService.isSocial() ? 1 : 0));
                cv.put(COLUMN_KEYWORDS, gsonService.getKeywords());
                cv.put(COLUMN_PUBLIC_REQUESTS, (gsonService.isPublic_requests() ? 1 : 0));
                cv.put(COLUMN_SERVICE_DESCRIPTION, gsonService.getDescription());
                cv.put(COLUMN_SERVICE_ICON_URL, gsonService.getService_icon());
                cv.put(COLUMN_SERVICE_NAME, gsonService.getService_name());
                cv.put(COLUMN_JURISDICTION_ID, jurisdiction_id);
                // If getTypology() returned null this would throw; the catch then skips
                // setTransactionSuccessful and the whole batch, earlier rows included, is rolled
                // back.
                cv.put(COLUMN_TYPOLOGY, gsonService.getTypology().getId());
                // checkService runs its own query per item, so n services cost n lookups plus n
                // writes.
                if (!checkService(gsonService.getId())) {
                    cv.put(COLUMN_SERVICE_ID, gsonService.getId());
                    db.insert(TABLE_NAME, null, cv);
                } else {
                    db.update(TABLE_NAME, cv, COLUMN_SERVICE_ID + " = ?", new String[]{gsonService.getId()});
                }
            }
            // Remove the services of this jurisdiction that were not in the loaded list
            String condition = COLUMN_JURISDICTION_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(jurisdiction_id)) + " and ";
            condition += COLUMN_SERVICE_ID + " NOT IN (";
            // One "?" placeholder per loaded service id
            condition += new String(new char[Math.max(idArgs.length - 1, 0)]).replace("\0", "?,");
            // With an empty list no placeholder is added and the clause ends in NOT IN (), which
            // SQLite treats as true, so every stored service of the jurisdiction is removed.
            condition += (idArgs.length > 0 ? "?" : "") + ")";
            db.delete(TABLE_NAME, condition, idArgs);
            // Reached only when every step succeeded; on any exception endTransaction rolls back
            // both the upserts and the delete.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the zones table wholesale: it is dropped, recreated and refilled inside one
     * transaction. The jurisdiction only supplies the jurisdiction_id column, and rows from
     * earlier loads are discarded whatever their jurisdiction. SQLite DDL is transactional, so a
     * failure in the loop also undoes the drop and leaves the previous zone rows in place.
     */
    public static void loadBulkDataForZone(List<GsonService> services, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        // Runs after beginTransaction so the drop and recreate belong to the same transaction as
        // the inserts.
        Service.resetZoneTable(db);
        try {
            String jurisdiction_id = jurisdiction.getJurisdiction_id();
            for (GsonService gsonService : services) {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_SERVICE_ID, gsonService.getId());
                cv.put(COLUMN_SERVICE_GROUP, gsonService.getGroup());
                cv.put(COLUMN_HAS_METADATA, (gsonService.isMetadata() ? 1 : 0));
                cv.put(COLUMN_SOCIAL, (gsonService.isSocial() ? 1 : 0));
                cv.put(COLUMN_KEYWORDS, gsonService.getKeywords());
                cv.put(COLUMN_PUBLIC_REQUESTS, (gsonService.isPublic_requests() ? 1 : 0));
                cv.put(COLUMN_SERVICE_DESCRIPTION, gsonService.getDescription());
                cv.put(COLUMN_SERVICE_ICON_URL, gsonService.getService_icon());
                cv.put(COLUMN_SERVICE_NAME, gsonService.getService_name());
                cv.put(COLUMN_JURISDICTION_ID, jurisdiction_id);
                cv.put(COLUMN_SERVICE_CODE, gsonService.getService_code());
                cv.put(COLUMN_TYPOLOGY, gsonService.getTypology().getId());
                // insert reports a primary key clash by returning -1 rather than throwing, so a
                // repeated id keeps only its first row and the load still commits.
                db.insert(TABLE_NAME_ZONES, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static void resetZoneTable(SQLiteDatabase db) {
        db.execSQL(Service.getDropZoneTable());
        db.execSQL(Service.getCreateZoneTable());
    }

    /**
     * Reads zone services of one group, ordered by name. A null group selects rows whose
     * service_group is NULL or empty.
     */
    public static List<Service> getServicesForZone(String service_group) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceCursor = null;
        if (service_group != null) {
            String selection = COLUMN_SERVICE_GROUP + " = ?";
            serviceCursor = db.query(TABLE_NAME_ZONES, allArguments(), selection, new String[]{service_group}, null, null, COLUMN_SERVICE_NAME);
        } else {
            String selection = " IFNULL(" + COLUMN_SERVICE_GROUP + ", '') = ''";
            serviceCursor = db.query(TABLE_NAME_ZONES, allArguments(), selection, null, null, null, COLUMN_SERVICE_NAME);
        }
        List<Service> services = new ArrayList<>();
        if (serviceCursor.moveToFirst()) {
            do {
                Service service = serviceFromCursor(serviceCursor);
                services.add(service);
            } while (serviceCursor.moveToNext());
        }
        serviceCursor.close();
        return services;
    }

    /**
     * Looks up one service in the main table only; returns null when no row has this id.
     */
    public static Service getService(String service_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String selection = COLUMN_SERVICE_ID + " = ?";
        Cursor serviceCursor = db.query(TABLE_NAME, allArguments(), selection, new String[]{service_id}, null, null, null);
        Service service = null;
        if (serviceCursor.moveToFirst()) service = serviceFromCursor(serviceCursor);
        serviceCursor.close();
        return service;
    }

    /**
     * Returns the services of a typology that have no children. Each candidate s is checked with
     * getServices(its jurisdiction, its id, true); the group is non-null, so that call selects
     * rows whose service_group equals s's id, and s is kept only when the list is empty. Example:
     * A has typology T and B has service_group A, so A is dropped, and B appears only if B also
     * has typology T. This costs one extra query per candidate.
     */
    public static List<Service> getSelectableServices(Typology typology) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String selection = COLUMN_TYPOLOGY + " = ?";
        Cursor serviceCursor = db.query(TABLE_NAME, allArguments(), selection, new String[]{typology.getId()}, null, null, null);
        List<Service> servicesWithTypology = new ArrayList<>();
        if (serviceCursor.moveToFirst()) {
            do {
                Service service = serviceFromCursor(serviceCursor);
                servicesWithTypology.add(service);
            } while (serviceCursor.moveToNext());
        }
        serviceCursor.close();

        List<Service> services = new ArrayList<>();
        for (Service s : servicesWithTypology) {
            List<Service> children = getServices(s.getJurisdiction_id(), s.getService_id(), true);
            if (children.size() == 0) {
                services.add(s);
            }
        }
        return services;
    }

    /**
     * Returns every service of the jurisdiction ordered by service_group and then name, because a
     * null group with parentSelection true applies only the jurisdiction filter.
     */
    public static List<Service> getChildServices(String jurisdiction_id) {
        return getServices(jurisdiction_id, null, true);
    }

    /**
     * Lists one level: the members of a group or, with a null group, the services whose
     * service_group is NULL or empty.
     */
    public static List<Service> getServices(String jurisdiction_id, String serviceGroup) {
        return getServices(jurisdiction_id, serviceGroup, false);
    }

    /**
     * Chooses one of three queries. A non-null group selects that group's members by name and
     * ignores parentSelection. A null group selects ungrouped rows (NULL or empty service_group)
     * when parentSelection is false. When it is true, a null group selects the whole jurisdiction
     * ordered by group and then name.
     */
    public static List<Service> getServices(String jurisdiction_id, String serviceGroup, boolean parentSelection) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        List<Service> services = new ArrayList<>();
        Cursor serviceCursor = null;
        if (serviceGroup != null) {
            String selection = COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_SERVICE_GROUP + " = ?";
            serviceCursor = db.query(TABLE_NAME, allArguments(), selection, new String[]{jurisdiction_id, serviceGroup}, null, null, COLUMN_SERVICE_NAME);
        } else {
            if (!parentSelection) {
                String selection = COLUMN_JURISDICTION_ID + " = ? AND IFNULL(" + COLUMN_SERVICE_GROUP + ", '') = ''";
                serviceCursor = db.query(TABLE_NAME, allArguments(), selection, new String[]{jurisdiction_id}, null, null, COLUMN_SERVICE_NAME);
            } else {
                String selection = COLUMN_JURISDICTION_ID + " = ?";
                serviceCursor = db.query(TABLE_NAME, allArguments(), selection, new String[]{jurisdiction_id}, null, null, COLUMN_SERVICE_GROUP + ", " + COLUMN_SERVICE_NAME);
            }
        }

        if (serviceCursor.moveToFirst()) {
            do {
                Service service = serviceFromCursor(serviceCursor);
                services.add(service);
            } while (serviceCursor.moveToNext());
        }

        serviceCursor.close();
        return services;
    }

    /**
     * Tests whether the main table already has this id, fetching only the id column; loadBulkData
     * uses it to choose between insert and update.
     */
    public static boolean checkService(String service_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String selection = COLUMN_SERVICE_ID + " = ?";
        Cursor serviceCursor = db.query(TABLE_NAME, new String[]{COLUMN_SERVICE_ID}, selection, new String[]{service_id}, null, null, null);
        boolean exist = false;
        if (serviceCursor.moveToFirst()) {
            exist = true;
        }
        serviceCursor.close();
        return exist;
    }

    /**
     * Column order for every Service query. serviceFromCursor reads by position, so any entry
     * added or moved here must be matched there, with service_id last at index 14.
     */
    public static String[] allArguments() {
        return new String[]{
                COLUMN_SERVICE_CODE,
                COLUMN_SERVICE_GROUP,
                COLUMN_HAS_METADATA,
                COLUMN_SOCIAL,
                COLUMN_KEYWORDS,
                COLUMN_PUBLIC_REQUESTS,
                COLUMN_RELOADED_AT,
                COLUMN_SERVICE_DESCRIPTION,
                COLUMN_SERVICE_ICON_URL,
                COLUMN_SERVICE_NAME,
                COLUMN_TYPE,
                COLUMN_UPDATED_DATETIME,
                COLUMN_JURISDICTION_ID,
                COLUMN_TYPOLOGY,
                COLUMN_SERVICE_ID
        };
    }

    /**
     * Maps the current cursor row, which must follow the allArguments order, into a new Service.
     * Integer flags read true for any nonzero value, and both dates are built from epoch
     * milliseconds read with getLong.
     */
    public static Service serviceFromCursor(Cursor serviceCursor) {
        Service service = new Service();
        service.service_code = serviceCursor.getString(0);
        service.service_group = serviceCursor.getString(1);
        service.has_metadata = (serviceCursor.getInt(2) != 0);
        service.social = (serviceCursor.getInt(3) != 0);
        service.keywords = serviceCursor.getString(4);
        service.public_requests = (serviceCursor.getInt(5) != 0);
        service.reloaded_at = new Date(serviceCursor.getLong(6));
        service.service_description = serviceCursor.getString(7);
        service.service_icon_url = serviceCursor.getString(8);
        service.service_name = serviceCursor.getString(9);
        service.type = serviceCursor.getInt(10);
        service.updated_datetime = new Date(serviceCursor.getLong(11));
        service.jurisdiction_id = serviceCursor.getString(12);
        service.typologyId = serviceCursor.getString(13);
        service.service_id = serviceCursor.getString(14);
        return service;
    }

    public Date getUpdated_datetime() {
        return updated_datetime;
    }

    public String getService_group() {
        return service_group;
    }

    public String getService_id() {
        return service_id;
    }

    public boolean isPublic_requests() {
        return public_requests;
    }

    public String getKeywords() {
        return keywords;
    }

    public boolean getHas_metadata() {
        return has_metadata;
    }

    public Date getReloaded_at() {
        return reloaded_at;
    }

    public String getTypologyId() {
        return typologyId;
    }

    public void setTypologyId(String typologyId) {
        this.typologyId = typologyId;
    }

    /**
     * Stamps the current time in memory and on this service's row in the main table, as epoch
     * milliseconds to match serviceFromCursor. It writes outside any transaction and does not
     * touch the zones table.
     */
    public void setReloaded_at() {
        this.reloaded_at = Calendar.getInstance().getTime();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_RELOADED_AT, this.reloaded_at.getTime());
        db.update(TABLE_NAME, cv, COLUMN_SERVICE_ID + " = ?", new String[]{service_id});
    }

    public String getService_code() {
        return service_code;
    }

    public boolean isSocial() {
        return social;
    }

    public String getService_name() {
        return service_name;
    }

    public String getService_icon_url() {
        return service_icon_url;
    }

    public String getService_description() {
        return service_description;
    }

    public int getType() {
        return type;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public void setJurisdiction_id(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    public List<Request> getRequests() {
        return Request.getRequestsWithService(this);
    }

    /**
     * Reads this service's stored metadata ordered by sequence, as written by
     * ServiceMetadata.loadBulkData.
     */
    public List<ServiceMetadata> getServiceMetadatas() {
        return ServiceMetadata.getServiceMetadatas(this);
    }

    /**
     * Services are equal when their ids match, so objects read by different queries, or from the
     * zones table, compare equal for the same id. This object's id is dereferenced, so a null
     * service_id throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Service) {
            return service_id.equals(((Service) obj).getService_id());
        } else {
            return false;
        }
    }
}
