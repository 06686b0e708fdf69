/*
 * Keeps a local SQLite copy of service requests in one table and turns its rows back into Request
 * objects. Server results arrive as GsonRequest lists and go through loadBulkData. It inserts or
 * updates each row by token inside one transaction, passes each status to StatusNode, and then,
 * for my-request and following loads, deletes stored rows that the server list no longer holds.
 * The read helpers fetch rows through allArguments and getRequestFromCursor, and most limit them
 * to the current jurisdiction and sort newest update first. All database access goes through
 * ApplicationController's shared database instance. Some instance setters also write to the row
 * with the same token, and the count getters return the larger of the field and the stored value.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.model.gson.GsonRequest;
import com.zenvemex.iyc.util.RequestTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Database data storage of the request data
 */
public class Request {
    /**
     * Has no column in the table and is absent from allArguments, so it is never filled from the
     * database and only holds what setRequest_code_id puts in it.
     */
    private int request_code_id;
    private String token, address_id, address_string, agency_responsible, device_id, phone, media_url, request_description,
            typologyNode, service_notice, status, status_notes, service_request_id, zip_code, service_id, jurisdiction_id, manage_unit_name;
    private int account_id, comments_count, complaining_count, following_count, supportin_count, priority;
    private boolean complaining, following, is_public, supporting, mine;
    /**
     * distance has no column either; it lives only in memory and is set through setDistance.
     */
    private double location_lng, location_lat,distance;
    /**
     * All four dates are stored as epoch milliseconds in REAL columns and rebuilt with new
     * Date(long) when a row is read.
     */
    private Date expected_datetime, reloaded_at, requested_datetime, updated_datetime;

    /**
     * These names are used by getCreateTable, by every query and by ContentValues writes, so
     * renaming one changes the schema and every statement that names that column.
     */
    public static final String COLUMN_TOKEN = "token";
    public static final String COLUMN_SERVICE_REQUEST_ID = "service_request_id";
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_ADDRESS_ID = "address_id";
    public static final String COLUMN_ADDRESS_STRING = "address_string";
    public static final String COLUMN_AGENCY_RESPONSIBLE = "agency_responsible";
    public static final String COLUMN_COMMENTS_COUNT = "comments_count";
    public static final String COLUMN_COMPLAINING = "complaining";
    public static final String COLUMN_COMPLAINING_COUNT = "complaining_count";
    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_EXPECTED_DATETIME = "expected_datetime";
    public static final String COLUMN_FOLLOWING = "following";
    public static final String COLUMN_FOLLOWING_COUNT = "following_count";
    public static final String COLUMN_IS_PUBLIC = "is_public";
    public static final String COLUMN_LOCATION_LAT = "location_lat";
    public static final String COLUMN_LOCATION_LNG = "location_lng";
    public static final String COLUMN_MEDIA_URL = "media_url";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_RELOADED_AT = "reloaded_at";
    public static final String COLUMN_REQUESTED_DATETIME = "requested_datetime";
    public static final String COLUMN_TYPOLOGY_NODE = "typology_node";
    public static final String COLUMN_REQUEST_DESCRIPTION = "request_description";
    public static final String COLUMN_SERVICE_NOTICE = "service_notice";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_STATUS_NOTES = "status_notes";
    public static final String COLUMN_SUPPORTING = "supporting";
    public static final String COLUMN_SUPPORTING_COUNT = "supporting_count";
    public static final String COLUMN_UPDATED_DATETIME = "updated_datetime";
    public static final String COLUMN_ZIPCODE = "zipcode";
    public static final String COLUMN_MINE = "mine";
    public static final String COLUMN_SERVICE_ID = "service_id";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";
    public static final String COLUMN_MANAGE_UNIT_NAME = "manage_unit_name";

    /**
     * The table name is the class's simple name, "Request", so renaming the class renames the
     * table that every statement here uses.
     */
    public static final String TABLE_NAME = Request.class.getSimpleName();

    public static String getCreateTable() {
        // token is the primary key, so a second insert with the same token fails; this is why
        // loadBulkData checks for an existing row first. service_id and jurisdiction_id are NOT
        // NULL, so an insert must carry both. is_public defaults to 1 when a write omits it.
        // Booleans are kept as INTEGER 0 or 1 and dates as REAL milliseconds.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_TOKEN + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_ACCOUNT_ID + " TEXT, " +
                COLUMN_ADDRESS_ID + " TEXT, " +
                COLUMN_ADDRESS_STRING + " TEXT, " +
                COLUMN_AGENCY_RESPONSIBLE + " TEXT, " +
                COLUMN_COMMENTS_COUNT + " INTEGER," +
                COLUMN_COMPLAINING + " INTEGER, " +
                COLUMN_COMPLAINING_COUNT + " INTEGER, " +
                COLUMN_DEVICE_ID + " TEXT, " +
                COLUMN_EXPECTED_DATETIME + " REAL," +
                COLUMN_FOLLOWING + " INTEGER, " +
                COLUMN_FOLLOWING_COUNT + " INTEGER, " +
                COLUMN_IS_PUBLIC + " INTEGER DEFAULT 1, " +
                COLUMN_LOCATION_LAT + " REAL, " +
                COLUMN_LOCATION_LNG + " REAL, " +
                COLUMN_MEDIA_URL + " TEXT, " +
                COLUMN_PHONE + " TEXT, " +
                COLUMN_PRIORITY + " INTEGER, " +
                COLUMN_RELOADED_AT + " REAL, " +
                COLUMN_REQUEST_DESCRIPTION + " TEXT, " +
                COLUMN_REQUESTED_DATETIME + " REAL," +
                COLUMN_TYPOLOGY_NODE + " TEXT, " +
                COLUMN_SERVICE_NOTICE + " TEXT, " +
                COLUMN_STATUS + " TEXT, " +
                COLUMN_STATUS_NOTES + " TEXT, " +
                COLUMN_SUPPORTING + " INTEGER," +
                COLUMN_SUPPORTING_COUNT + " INTEGER, " +
                COLUMN_SERVICE_REQUEST_ID + " TEXT, " +
                COLUMN_UPDATED_DATETIME + " REAL, " +
                COLUMN_ZIPCODE + " TEXT, " +
                COLUMN_MANAGE_UNIT_NAME + " TEXT, " +
                COLUMN_MINE + " INTEGER, " +
                COLUMN_SERVICE_ID + " TEXT NOT NULL, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL);";
    }

    /**
     * IF EXISTS keeps the statement from failing when the table has not been created yet.
     */
    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Walks the cursor from its first row and keeps the query's ORDER BY. An empty cursor yields
     * an empty list. The cursor is closed when read.
     */
    public static List<Request> get(Cursor cursor) {
        List<Request> requests = new ArrayList<Request>();
        if (cursor.moveToFirst()) {
            do {
                Request request = getRequestFromCursor(cursor);
                requests.add(request);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return requests;
    }

    /**
     * Passing null adds no extra condition, so the query filters on the current jurisdiction
     * alone.
     */
    public static List<Request> getRequestsForCurrentJurisdiction() {
        return getRequestsForCurrentJurisdictionWithPredicate(null);
    }

    /**
     * initialPredicate is joined with AND and must be a valid SQL condition on this table. For a
     * location at latitude 40.0 and longitude -3.7, the box spans 39.985 to 40.015 by -3.715 to
     * -3.685, so it is 0.03 degrees wide on each axis.
     */
    public static List<Request> getRequestsForCurrentJurisdictionNearLocation(Location location, String initialPredicate) {
        // Bounding box of 0.015 degrees around the location
        double minLatitude = location.getLatitude() - 0.015;
        double maxLatitude = location.getLatitude() + 0.015;

        double minLongitude = location.getLongitude() - 0.015;
        double maxLongitude = location.getLongitude() + 0.015;

        // The bounds are inclusive, so a request lying exactly on an edge is kept. Box values are
        // concatenated as Java double text, not bound as arguments.
        String predicate = "(location_lat >= " + minLatitude + ") AND (location_lat <= " + maxLatitude + ") AND (location_lng >= " + minLongitude + ") AND (location_lng <= " + maxLongitude + ")";
        return getRequestsForCurrentJurisdictionWithPredicate(predicate + " AND " + initialPredicate);
    }

    public static List<Request> getRequestsWithService(Service service) {
        // The service id is turned into a string and quoted by sqlEscapeString, so it is compared
        // as a text literal, which matches the TEXT service_id column.
        return getRequestsForCurrentJurisdictionWithPredicate("service_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(service.getService_id())));
    }

    /**
     * The jurisdiction id is bound through the single "?" argument. The extra predicate is raw SQL
     * text appended after AND, so it may not contain further "?" placeholders, because no argument
     * is supplied for them.
     */
    public static List<Request> getRequestsForCurrentJurisdictionWithPredicate(String predicate) {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        String mainPredicate = COLUMN_JURISDICTION_ID + " = ?";
        if (predicate != null) {
            mainPredicate = mainPredicate + " AND " + predicate;
        }

        // Ordering by updated_datetime DESC puts the most recently updated requests first in the
        // returned list.
        Cursor requestCursor = database.query(TABLE_NAME, allArguments(), mainPredicate, new String[]{String.valueOf(jurisdiction.getJurisdiction_id())}, null, null, COLUMN_UPDATED_DATETIME + " DESC");
        return get(requestCursor);
    }

    /**
     * Builds the same query as getRequestsForCurrentJurisdictionWithPredicate: it filters on the
     * current jurisdiction's id plus the predicate and sorts newest update first.
     */
    public static List<Request> getOWnRequestForMultiJurisdictionWithPredicate(String predicate) {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        String mainPredicate = COLUMN_JURISDICTION_ID + " = ?";
        if (predicate != null) {
            mainPredicate = mainPredicate + " AND " + predicate;
        }

        Cursor requestCursor = database.query(TABLE_NAME, allArguments(), mainPredicate, new String[]{String.valueOf(jurisdiction.getJurisdiction_id())}, null, null, COLUMN_UPDATED_DATETIME + " DESC");
        return get(requestCursor);
    }

    /**
     * key is placed directly in the SQL text as a column name, and only value is bound. Unlike
     * most readers here, this query is not limited to the current jurisdiction.
     */
    public static List<Request> getRequests(String key, String value) {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();

        Cursor requestCursor = database.query(TABLE_NAME, allArguments(), key + " = ?", new String[]{value}, null, null, COLUMN_UPDATED_DATETIME + " DESC");
        return get(requestCursor);
    }

    /**
     * Returns null when no row has the token. Because token is the primary key, at most one row
     * can match.
     */
    public static Request getRequestWithToken(String request_token) {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        Request request = null;

        Cursor requestCursor = database.query(TABLE_NAME, allArguments(), COLUMN_TOKEN + " = ?", new String[]{request_token}, null, null, null);
        if (requestCursor.moveToFirst()) {
            request = getRequestFromCursor(requestCursor);
        }
        requestCursor.close();
        return request;
    }

    /**
     * Fetches only the token column of rows marked mine in the current jurisdiction and returns
     * the cursor's row count.
     */
    public static int getMyRequestCount() {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        Cursor requestCursor = database.query(TABLE_NAME, new String[] {COLUMN_TOKEN}, COLUMN_JURISDICTION_ID + " = ?" + " AND " + COLUMN_MINE + " = 1", new String[] {String.valueOf(jurisdiction.getJurisdiction_id())}, null, null, null);
        int requestCount = requestCursor.getCount();

        requestCursor.close();
        return requestCount;
    }

    /**
     * When exactly one jurisdiction is stored, the current-jurisdiction query is used; otherwise
     * the multi-jurisdiction variant is used. In both cases initialPredicate is appended after
     * AND, so it must be a valid condition.
     */
    public static List<Request> getMyRequests(String initialPredicate) {
        if(Jurisdiction.getCount() == 1){
            return Request.getRequestsForCurrentJurisdictionWithPredicate(COLUMN_MINE + " = 1 AND " + initialPredicate);
        }
        else {
            return Request.getOWnRequestForMultiJurisdictionWithPredicate(COLUMN_MINE + " = 1 AND " + initialPredicate);
        }


    }

    /**
     * Works in two steps. It deletes every row whose is_public is 0. It then clears the following,
     * mine, complaining and supporting flags on every remaining row, since the update has no WHERE
     * clause. Public requests therefore stay cached, with no tie to the user.
     */
    public static void deleteMyRequests() {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        database.delete(TABLE_NAME, COLUMN_IS_PUBLIC + " = 0", null);

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_FOLLOWING, 0);
        contentValues.put(COLUMN_MINE, 0);
        contentValues.put(COLUMN_COMPLAINING, 0);
        contentValues.put(COLUMN_SUPPORTING, 0);

        database.update(TABLE_NAME, contentValues, null, null);
    }

    /**
     * Takes the database as a parameter instead of using the shared instance. When a user is
     * logged in, it deletes only rows with no tie to that user. IFNULL treats a NULL following
     * value as 0, because loadBulkData leaves that column unset when the server sends no following
     * data. When no user is logged in, the whole table is emptied.
     */
    public static void deleteOldRequests(SQLiteDatabase database){
        if (ApplicationUser.isUserLoggedIn()) {
            database.delete(TABLE_NAME, COLUMN_MINE + " = 0 AND IFNULL("+ COLUMN_FOLLOWING + ", 0) = 0 AND " + COLUMN_COMPLAINING + " = 0 AND " + COLUMN_SUPPORTING + " = 0 ", null);

        }
        else {
            database.delete(TABLE_NAME,null,null);
        }

    }

    /**
     * Works like getMyRequestCount but counts rows whose following flag is 1 in the current
     * jurisdiction.
     */
    public static int getFollowingRequestCount() {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        Cursor requestCursor = database.query(TABLE_NAME, new String[] {COLUMN_TOKEN}, COLUMN_JURISDICTION_ID + " = ?" + " AND " + COLUMN_FOLLOWING + " = 1", new String[] {String.valueOf(jurisdiction.getJurisdiction_id())}, null, null, null);
        int requestCount = requestCursor.getCount();

        requestCursor.close();
        return requestCount;
    }

    /**
     * initialPredicate is joined with AND after the following filter, so it must be a valid SQL
     * condition.
     */
    public static List<Request> getFollowingRequests(String initialPredicate) {
        return Request.getRequestsForCurrentJurisdictionWithPredicate(COLUMN_FOLLOWING + " = 1 AND " + initialPredicate);
    }

    /**
     * This is the only entry point here that passes a RequestTemplate. Every loaded row is
     * therefore marked mine, and its fields are overridden by the template's values.
     */
    public static void loadNewRequestData(RequestTemplate requestTemplateJson, ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
        Request.loadBulkData(requests, requestTemplateJson, false, false, jurisdiction);
    }

    /**
     * A plain load: rows are inserted or updated with mine set to 0, and no stale rows are deleted
     * afterwards.
     */
    public static void loadBulkData(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
        Request.loadBulkData(requests, null, false, false, jurisdiction);
    }

    /**
     * Marks each row as mine, then deletes this jurisdiction's mine rows whose token is not in the
     * list.
     */
    public static void loadBulkDataForMyRequests(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
        Request.loadBulkData(requests, null, true, false, jurisdiction);
    }

    /**
     * Keeps mine at 0 for each row, then deletes this jurisdiction's followed, non-mine rows whose
     * token is not in the list.
     */
    public static void loadBulkDataForFollowingRequests(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
        Request.loadBulkData(requests, null, false, true, jurisdiction);
    }

    public static void loadBulkData(ArrayList<GsonRequest> requests, RequestTemplate requestTemplateJson, boolean isMyRequest, boolean isFollowingRequest, Jurisdiction jurisdiction) {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        // Every insert, update, StatusNode load and delete below is committed together, and only
        // once setTransactionSuccessful has been called before endTransaction.
        database.beginTransaction();

        int i = 0;
        // Tokens are collected in list order so they can later fill the NOT IN placeholders that
        // decide which stored rows survive.
        String[] tokens = new String[requests.size()];
        for (GsonRequest json_request : requests) {
            tokens[i] = json_request.getToken();
            i++;
            ContentValues requestValues = new ContentValues();
            requestValues.put(Request.COLUMN_ADDRESS_ID, json_request.getAddress_id());
            requestValues.put(Request.COLUMN_ADDRESS_STRING, json_request.getAddress());
            requestValues.put(Request.COLUMN_AGENCY_RESPONSIBLE, json_request.getAgency_responsible());
            requestValues.put(Request.COLUMN_COMMENTS_COUNT, json_request.getComments_count());
            requestValues.put(Request.COLUMN_COMPLAINING, json_request.isComplaining() ? 1 : 0);
            requestValues.put(Request.COLUMN_COMPLAINING_COUNT, json_request.getComplaining_count());

            // Dates are written only when the server sent them. On an update, the stored value is
            // then kept. On an insert, the column stays NULL.
            if(json_request.getRequested_datetime() != null)
                requestValues.put(Request.COLUMN_REQUESTED_DATETIME, json_request.getRequested_datetime().getTime());
            if(json_request.getExpected_datetime() != null)
                requestValues.put(Request.COLUMN_EXPECTED_DATETIME, json_request.getExpected_datetime().getTime());

            // following is written only when the server sent a following object. Otherwise an
            // existing row keeps its value and a new row leaves the column NULL, which
            // deleteOldRequests handles with IFNULL.
            if(json_request.isFollowing() != null) {
                requestValues.put(Request.COLUMN_FOLLOWING, json_request.isFollowing().isFollowing ? 1 : 0);
            }
            requestValues.put(Request.COLUMN_FOLLOWING_COUNT, json_request.getFollowing_count());
            requestValues.put(Request.COLUMN_IS_PUBLIC, json_request.isPublic() ? 1 : 0);
            requestValues.put(Request.COLUMN_LOCATION_LAT, json_request.getLat());
            requestValues.put(Request.COLUMN_LOCATION_LNG, json_request.getLng());

            // A missing media URL leaves the stored one untouched on update, instead of clearing
            // it.
            if (json_request.getMedia_url() != null)
                requestValues.put(Request.COLUMN_MEDIA_URL, json_request.getMedia_url());

            requestValues.put(Request.COLUMN_PRIORITY, json_request.getPriority());
            requestValues.put(Request.COLUMN_REQUEST_DESCRIPTION, json_request.getDescription());
            requestValues.put(Request.COLUMN_SERVICE_NOTICE, json_request.getService_notice());
            // getStatus() is dereferenced twice here and again by StatusNode below, so each
            // GsonRequest must carry a status.
            requestValues.put(Request.COLUMN_TYPOLOGY_NODE, json_request.getStatus().getTypologyNodeId());
            requestValues.put(Request.COLUMN_STATUS, json_request.getStatus().getId());
            requestValues.put(Request.COLUMN_SUPPORTING, json_request.isSupporting());
            requestValues.put(Request.COLUMN_SUPPORTING_COUNT, json_request.getSupporting_count());
            requestValues.put(Request.COLUMN_SERVICE_REQUEST_ID, json_request.getService_request_id());
            requestValues.put(Request.COLUMN_MANAGE_UNIT_NAME, json_request.getManage_unit_name());

            if(json_request.getUpdated_datetime() != null)
                requestValues.put(Request.COLUMN_UPDATED_DATETIME, json_request.getUpdated_datetime().getTime());
            requestValues.put(Request.COLUMN_SERVICE_ID, json_request.getService_id());
            // When the server omits a jurisdiction id, the jurisdiction passed in is used, which
            // satisfies the NOT NULL constraint on that column.
            if (json_request.getJurisdiction_id() != null) {
                requestValues.put(Request.COLUMN_JURISDICTION_ID, json_request.getJurisdiction_id());
            }
            else {
                requestValues.put(Request.COLUMN_JURISDICTION_ID, jurisdiction.getJurisdiction_id());
            }

            // mine is 1 for my-request and template loads and 0 otherwise. It is written on update
            // too, so a row reloaded through a plain or following load ends up with mine = 0.
            requestValues.put(Request.COLUMN_MINE, (isMyRequest || requestTemplateJson != null) ? 1 : 0);
            // ContentValues.put replaces an earlier value for the same key, so the template's
            // address, service, description, visibility and coordinates override what the server
            // sent. requested_datetime is stamped with the current time in milliseconds.
            if (requestTemplateJson != null) {
                requestValues.put(Request.COLUMN_ADDRESS_STRING, requestTemplateJson.getAddress_string());
                requestValues.put(Request.COLUMN_SERVICE_ID, requestTemplateJson.getService_id());
                requestValues.put(Request.COLUMN_REQUEST_DESCRIPTION, requestTemplateJson.getRequest_description());
                requestValues.put(Request.COLUMN_IS_PUBLIC, requestTemplateJson.isPublic() ? 1 : 0);
                requestValues.put(Request.COLUMN_LOCATION_LAT, requestTemplateJson.getLocation_lat());
                requestValues.put(Request.COLUMN_LOCATION_LNG, requestTemplateJson.getLocation_lng());

                requestValues.put(Request.COLUMN_REQUESTED_DATETIME, Calendar.getInstance().getTimeInMillis());
            }

            // This is an upsert by token. A known token updates the row without touching the token
            // column. A null or unknown token goes to insert, with the token added to the values.
            if (json_request.getToken() != null && Request.checkRequest(json_request.getToken()))
                database.update(Request.TABLE_NAME, requestValues, Request.COLUMN_TOKEN + " = ?", new String[]{json_request.getToken()});
            else {
                requestValues.put(Request.COLUMN_TOKEN, json_request.getToken());
                database.insert(Request.TABLE_NAME, null, requestValues);
            }
            // The request's status tree is stored under the same token, using the same database
            // inside the open transaction.
            StatusNode.loadBulkData(database, json_request.getToken(), json_request.getStatus());
        }

        // Stored requests of the jurisdiction whose token was not in the loaded list
        String predicate;
        // Builds one "?" per token. For 3 tokens, new char[2] gives two NUL characters, replace
        // turns them into "?,?,", and appending "?)" yields "?,?,?)". With an empty list, only the
        // jurisdiction filter remains, so a my-request or following load deletes all its matching
        // rows in that jurisdiction.
        if (tokens.length > 0) {
            predicate = Request.COLUMN_JURISDICTION_ID + " = ?" + " AND " + Request.COLUMN_TOKEN + " NOT IN (" + new String(new char[tokens.length -1]).replace("\0", "?,") + "?)";
        }
        else {
            predicate = Request.COLUMN_JURISDICTION_ID + " = ?";
        }

        // Argument order must match the placeholders: the jurisdiction id first, then the tokens.
        // Tokens [a, b] give [jurisdictionId, a, b].
        String[] deleteArgs = new String[tokens.length + 1];
        deleteArgs[0] = String.valueOf(jurisdiction.getJurisdiction_id());
        System.arraycopy(tokens, 0, deleteArgs, 1, tokens.length);

        // Only my-request and following loads delete stale rows. Plain and template loads delete
        // nothing. The following branch also requires mine = 0, so the user's own requests are
        // never deleted by a following refresh.
        if (isMyRequest) {
            database.delete(Request.TABLE_NAME, predicate + " AND " + Request.COLUMN_MINE + " = 1", deleteArgs);
        }
        else {
            if (isFollowingRequest) {
                database.delete(Request.TABLE_NAME, predicate + " AND " + Request.COLUMN_FOLLOWING + " = 1 AND " + Request.COLUMN_MINE + " = 0", deleteArgs);
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Selects only the token column and reports whether at least one row came back.
     */
    public static boolean checkRequest(String token) {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();

        boolean exist = false;
        Cursor requestCursor = database.query(Request.TABLE_NAME, new String[] {Request.COLUMN_TOKEN}, Request.COLUMN_TOKEN + " = ?", new String[] {token}, null, null, null);
        if (requestCursor.moveToFirst())
            exist = true;
        requestCursor.close();

        return exist;
    }

    /**
     * The order of this array fixes the column indexes read in getRequestFromCursor, from 0 for
     * service_request_id to 33 for manage_unit_name. Adding or moving a column means changing both
     * places together.
     */
    private static String[] allArguments() {
        return new String[] {COLUMN_SERVICE_REQUEST_ID, COLUMN_ACCOUNT_ID, COLUMN_ADDRESS_ID, COLUMN_ADDRESS_STRING,
                COLUMN_AGENCY_RESPONSIBLE, COLUMN_COMMENTS_COUNT, COLUMN_COMPLAINING, COLUMN_COMPLAINING_COUNT, COLUMN_DEVICE_ID,
                COLUMN_EXPECTED_DATETIME, COLUMN_FOLLOWING, COLUMN_FOLLOWING_COUNT, COLUMN_IS_PUBLIC, COLUMN_LOCATION_LAT,
                COLUMN_LOCATION_LNG, COLUMN_MEDIA_URL, COLUMN_PHONE, COLUMN_PRIORITY, COLUMN_RELOADED_AT, COLUMN_REQUEST_DESCRIPTION,
                COLUMN_REQUESTED_DATETIME, COLUMN_TYPOLOGY_NODE, COLUMN_SERVICE_NOTICE, COLUMN_STATUS, COLUMN_STATUS_NOTES, COLUMN_SUPPORTING,
                COLUMN_SUPPORTING_COUNT, COLUMN_TOKEN, COLUMN_UPDATED_DATETIME, COLUMN_ZIPCODE, COLUMN_MINE, COLUMN_SERVICE_ID, COLUMN_JURISDICTION_ID, COLUMN_MANAGE_UNIT_NAME};
    }

    /**
     * Reads columns by position in allArguments order. Integer flags become true when nonzero, and
     * millisecond values become Date objects. account_id is declared TEXT but is read here with
     * getInt.
     */
    private static Request getRequestFromCursor(Cursor requestCursor) {
        Request request = new Request();

        request.service_request_id = requestCursor.getString(0);
        request.account_id = requestCursor.getInt(1);
        request.address_id = requestCursor.getString(2);
        request.address_string = requestCursor.getString(3);
        request.agency_responsible = requestCursor.getString(4);
        request.comments_count = requestCursor.getInt(5);
        request.complaining = requestCursor.getInt(6) != 0;
        request.complaining_count = requestCursor.getInt(7);
        request.device_id = requestCursor.getString(8);

        long expectedDatetime = requestCursor.getLong(9);
        request.expected_datetime = new Date(expectedDatetime);
        request.following = requestCursor.getInt(10) != 0;
        request.following_count = requestCursor.getInt(11);
        request.is_public = requestCursor.getInt(12) != 0;
        request.location_lat = requestCursor.getDouble(13);
        request.location_lng = requestCursor.getDouble(14);

        request.media_url = requestCursor.getString(15);
        request.phone = requestCursor.getString(16);
        request.priority = requestCursor.getInt(17);

        long reloadedAt = requestCursor.getLong(18);
        request.reloaded_at = new Date(reloadedAt);
        request.request_description = requestCursor.getString(19);

        long requestedDateTime = requestCursor.getLong(20);
        request.requested_datetime = new Date(requestedDateTime);
        request.typologyNode = requestCursor.getString(21);
        request.service_notice = requestCursor.getString(22);
        request.status = requestCursor.getString(23);
        request.status_notes = requestCursor.getString(24);
        request.supporting = requestCursor.getInt(25) != 0;
        request.supportin_count = requestCursor.getInt(26);
        request.token = requestCursor.getString(27);

        long updatedDateTime = requestCursor.getLong(28);
        request.updated_datetime = new Date(updatedDateTime);
        request.zip_code = requestCursor.getString(29);
        request.mine = requestCursor.getInt(30) != 0;
        request.service_id = requestCursor.getString(31);
        request.jurisdiction_id = requestCursor.getString(32);
        request.manage_unit_name = requestCursor.getString(33);

        return request;
    }

    public int getRequest_code_id() {
        return request_code_id;
    }

    public void setRequest_code_id(int request_code_id) {
        this.request_code_id = request_code_id;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public String getManage_unit_name() {
        return manage_unit_name;
    }

    public String getAgency_responsible() {
        return agency_responsible;
    }

    public void setAgency_responsible(String agency_responsible) {
        this.agency_responsible = agency_responsible;
    }

    public String getAddress_id() {
        return address_id;
    }

    public void setAddress_id(String address_id) {
        this.address_id = address_id;
    }

    public String getAddress_string() {
        return address_string;
    }

    public void setAddress_string(String address_string) {
        this.address_string = address_string;
    }

    /**
     * Counts the stored RequestComment rows for this token and returns the larger of that number
     * and the field. With the field at 4 and 6 stored comments, the result is 6.
     */
    public int getComments_count() {
        int comments = RequestComment.getRequestCommentsWithToken(token).size();
        return Math.max(comments, comments_count);
    }

    public void setComments_count(int comments_count) {
        this.comments_count = comments_count;
    }

    /**
     * Reads the column again on each call and returns the larger of the stored and in-memory
     * values. With the field at 2 and the column at 5, the result is 5. When no row matches, only
     * the field counts.
     */
    public int getComplaining_count() {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();

        int complaining_count_database = 0;
        Cursor requestCursor = database.query(Request.TABLE_NAME, new String[] {Request.COLUMN_COMPLAINING_COUNT}, Request.COLUMN_TOKEN + " = ?", new String[] {token}, null, null, null);
        if (requestCursor.moveToFirst())
            complaining_count_database = requestCursor.getInt(0);
        requestCursor.close();
        return Math.max(complaining_count_database, complaining_count);
    }

    /**
     * Updates both the field and the row with this token, so the next getComplaining_count read
     * reflects the new value.
     */
    public void setComplaining_count(int complaining_count) {
        this.complaining_count = complaining_count;

        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(Request.COLUMN_COMPLAINING_COUNT, complaining_count);
        database.update(Request.TABLE_NAME, values, Request.COLUMN_TOKEN + " = ?", new String[] {"" + token});
    }

    public boolean isComplaining() {
        return complaining;
    }

    /**
     * Writes through to the row, stored as 1 or 0, so the flag survives reloading the object from
     * the cursor.
     */
    public void setComplaining(boolean complaining) {
        this.complaining = complaining;

        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(Request.COLUMN_COMPLAINING, complaining ? 1 : 0);
        database.update(Request.TABLE_NAME, values, Request.COLUMN_TOKEN + " = ?", new String[] {"" + token});
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * Also written to the row, which is what getFollowingRequests and getFollowingRequestCount
     * filter on.
     */
    public void setFollowing(boolean following) {
        this.following = following;

        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(Request.COLUMN_FOLLOWING, following ? 1 : 0);
        database.update(Request.TABLE_NAME, values, Request.COLUMN_TOKEN + " = ?", new String[] {"" + token});
    }

    public Date getExpected_datetime() {
        return expected_datetime;
    }

    public void setExpected_datetime(Date expected_datetime) {
        this.expected_datetime = expected_datetime;
    }

    /**
     * Updates the field and writes the supporting_count column of the row with this token.
     */
    public void setSupportin_count(int supportin_count) {
        this.supportin_count = supportin_count;

        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(Request.COLUMN_SUPPORTING_COUNT, supportin_count);
        database.update(Request.TABLE_NAME, values, Request.COLUMN_TOKEN + " = ?", new String[] {"" + token});
    }

    /**
     * Returns the larger of the stored column and the field, and falls back to the field alone
     * when no row matches the token.
     */
    public int getFollowing_count() {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();

        int following_count_database = 0;
        Cursor requestCursor = database.query(Request.TABLE_NAME, new String[] {Request.COLUMN_FOLLOWING_COUNT}, Request.COLUMN_TOKEN + " = ?", new String[] {token}, null, null, null);
        if (requestCursor.moveToFirst())
            following_count_database = requestCursor.getInt(0);
        requestCursor.close();
        return Math.max(following_count_database, following_count);
    }

    /**
     * Writes the count through to the row so the max in getFollowing_count sees it.
     */
    public void setFollowing_count(int following_count) {
        this.following_count = following_count;

        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(Request.COLUMN_FOLLOWING_COUNT, following_count);
        database.update(Request.TABLE_NAME, values, Request.COLUMN_TOKEN + " = ?", new String[] {"" + token});
    }

    /**
     * Uses the same max rule as the other count getters, reading supporting_count fresh from the
     * row on each call.
     */
    public int getSupporting_count() {
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();

        int supporting_count_database = 0;
        Cursor requestCursor = database.query(Request.TABLE_NAME, new String[] {Request.COLUMN_SUPPORTING_COUNT}, Request.COLUMN_TOKEN + " = ?", new String[] {token}, null, null, null);
        if (requestCursor.moveToFirst())
            supporting_count_database = requestCursor.getInt(0);
        requestCursor.close();
        return Math.max(supporting_count_database, supportin_count);
    }

    public boolean isPublic() {
        return is_public;
    }

    /**
     * Only the field changes here. Unlike setComplaining or setFollowing, the row's is_public
     * column is not updated.
     */
    public void setPublic(boolean is_public) {
        this.is_public = is_public;
    }

    public double getLocation_lng() {
        return location_lng;
    }

    public void setLocation_lng(double location_lng) {
        this.location_lng = location_lng;
    }

    public double getLocation_lat() {
        return location_lat;
    }

    public void setLocation_lat(double location_lat) {
        this.location_lat = location_lat;
    }

    /**
     * Builds a new LatLng from the stored coordinates on each call.
     */
    public LatLng getLocationLatLng() {
        return new LatLng(location_lat, location_lng);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public Date getReloaded_at() {
        return reloaded_at;
    }

    public void setReloaded_at(Date reloaded_at) {
        this.reloaded_at = reloaded_at;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getRequested_datetime() {
        return requested_datetime;
    }

    public void setRequested_datetime(Date requested_datetime) {
        this.requested_datetime = requested_datetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequest_description() {
        return request_description;
    }

    public void setRequest_description(String request_description) {
        this.request_description = request_description;
    }

    public String getService_notice() {
        return service_notice;
    }

    public void setService_notice(String service_notice) {
        this.service_notice = service_notice;
    }

    public String getService_request_id() {
        return service_request_id;
    }

    public void setService_request_id(String service_request_id) {
        this.service_request_id = service_request_id;
    }

    public String getStatus_notes() {
        return status_notes;
    }

    public void setStatus_notes(String status_notes) {
        this.status_notes = status_notes;
    }

    public boolean isSupporting() {
        return supporting;
    }

    /**
     * Writes through to the row, keeping the supporting column in step for deleteOldRequests and
     * later reads.
     */
    public void setSupporting(boolean supporting) {
        this.supporting = supporting;

        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(Request.COLUMN_SUPPORTING, supporting ? 1 : 0);
        database.update(Request.TABLE_NAME, values, Request.COLUMN_TOKEN + " = ?", new String[] {"" + token});
    }

    public String getToken() {
        return token;
    }

    public Date getUpdated_datetime() {
        return updated_datetime;
    }

    public String getZip_code() {
        return zip_code;
    }

    public String getService_id() {
        return service_id;
    }

    /**
     * Looks up the Service by id on each call, so the result follows whatever Service data is
     * currently stored.
     */
    public Service getService() {
        return Service.getService(service_id);
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    /**
     * Resolves the jurisdiction from the stored id on each call.
     */
    public Jurisdiction getJurisdiction() {
        return Jurisdiction.getJurisdictionWithId(jurisdiction_id);
    }

    public boolean isMine() {
        return mine;
    }

    /**
     * Changes only the in-memory flag. The mine column is written by loadBulkData and cleared by
     * deleteMyRequests.
     */
    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public List<RequestComment> getRequestComments() {
        return RequestComment.getRequestCommentsWithToken(token);
    }

    /**
     * Passes this request's token as the argument to the service-request-id lookup.
     */
    public List<RequestMedia> getRequestMedia() {
        return RequestMedia.getRequestMediaWithServiceRequestId(token);
    }

    // Guardar datos en la base de datos
    public void updateWithData(GsonRequest requestData) {
        // Each server value is copied into the matching field and into the update values, then a
        // single update by token saves them. updated datetime, isFollowing() and getStatus() are
        // dereferenced, so requestData must carry all three or the call throws.
        SQLiteDatabase database = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();

        service_request_id = requestData.getService_request_id();
        values.put(COLUMN_SERVICE_REQUEST_ID, service_request_id);
        address_id = requestData.getAddress_id();
        values.put(COLUMN_ADDRESS_ID, address_id);
        address_string = requestData.getAddress();
        values.put(COLUMN_ADDRESS_STRING, address_string);
        zip_code = requestData.getZipcode();
        values.put(COLUMN_ZIPCODE, zip_code);
        request_description = requestData.getDescription();
        values.put(COLUMN_REQUEST_DESCRIPTION, request_description);
        status_notes = requestData.getStatus_notes();
        values.put(COLUMN_STATUS_NOTES, status_notes);
        status = requestData.getStatus().getId();
        values.put(COLUMN_STATUS, status);
        updated_datetime = requestData.getUpdated_datetime();
        values.put(COLUMN_UPDATED_DATETIME, updated_datetime.getTime());
        following = requestData.isFollowing().isFollowing;
        values.put(COLUMN_FOLLOWING, following ? 1 : 0);
        following_count = requestData.getFollowing_count();
        values.put(COLUMN_FOLLOWING_COUNT, following_count);
        agency_responsible = requestData.getAgency_responsible();
        values.put(COLUMN_AGENCY_RESPONSIBLE, agency_responsible);
        service_notice = requestData.getService_notice();
        values.put(COLUMN_SERVICE_NOTICE, service_notice);
        comments_count = requestData.getComments_count();
        values.put(COLUMN_COMMENTS_COUNT, comments_count);
        complaining = requestData.isComplaining();
        values.put(COLUMN_COMPLAINING, complaining ? 1 : 0);
        complaining_count = requestData.getComplaining_count();
        values.put(COLUMN_COMPLAINING_COUNT, complaining_count);
        media_url = requestData.getMedia_url();
        values.put(COLUMN_MEDIA_URL, media_url);
        priority = requestData.getPriority();
        values.put(COLUMN_PRIORITY, priority);
        supporting = requestData.isSupporting();
        values.put(COLUMN_SUPPORTING, supporting ? 1 : 0);
        supportin_count = requestData.getSupporting_count();
        values.put(COLUMN_SUPPORTING_COUNT, supportin_count);
        // manage_unit_name is refreshed in memory only. No value is put for its column, so the row
        // keeps its stored name.
        manage_unit_name = requestData.getManage_unit_name();
        // reloaded_at records when this refresh ran and is stored as current epoch milliseconds.
        reloaded_at = Calendar.getInstance().getTime();
        values.put(COLUMN_RELOADED_AT, reloaded_at.getTime());
        // The typology node is written only to the row. The typologyNode field keeps its old value
        // until the request is read again from the database.
        values.put(COLUMN_TYPOLOGY_NODE, requestData.getStatus().getTypologyNodeId());
        values.put(COLUMN_STATUS, requestData.getStatus().getId());

        database.update(Request.TABLE_NAME, values, Request.COLUMN_TOKEN + " = ?", new String[] {token});
        // Media are loaded after the row update and take this object, whose fields now hold the
        // refreshed values.
        RequestMedia.loadBulkData(requestData.getMedias(), this);
    }

    public String getTypologyNode() {
        return typologyNode;
    }

    public void setTypologyNode(String typologyNode) {
        this.typologyNode = typologyNode;
    }
}
