/*
 * Caches the comments of one request in a SQLite table keyed by the request's token, with a
 * cascading foreign key to the request table. valuesFromGsonComment turns a server comment into
 * column values. Both loadBulkData, which replaces a token's whole set, and saveNewComment, which
 * adds one comment, use it. getRequestCommentsWithToken reads a token's comments back oldest first
 * and rebuilds each one through getRequestCommentFromCursor, which relies on that query's column
 * order. Creation times are stored as epoch milliseconds.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonRequestComment;
import com.zenvemex.iyc.model.gson.GsonUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class RequestComment {


    public static final String TABLE_NAME = RequestComment.class.getSimpleName();

    public static final String COLUMN_COMMENT_CODE = "comment_code";
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_CREATED_DATETIME = "created_datetime";
    public static final String COLUMN_USER_AVATAR = "user_avatar";
    public static final String COLUMN_USER_NICKNAME = "user_nickname";
    public static final String COLUMN_TOKEN = "token";
    private int request_comment_code;

    private String comment;
    private String account_id;
    private String comment_code;
    private String user_avatar;
    private Date created_datetime;
    private String user_nickname;
    private String token;

    public static String getCreateTable() {
        // comment_code is the primary key, so no two rows can share it. The creation time sits in
        // a REAL column but holds whole milliseconds. The cascade removes a request's comments
        // when the referenced row with that token is deleted, as long as SQLite foreign-key
        // enforcement is on for the connection.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_COMMENT_CODE + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_ACCOUNT_ID + " TEXT, " +
                COLUMN_COMMENT + " TEXT, " +
                COLUMN_CREATED_DATETIME + " REAL, " +
                COLUMN_USER_AVATAR + " TEXT, " +
                COLUMN_USER_NICKNAME + " TEXT, " +
                COLUMN_TOKEN + " TEXT NOT NULL, " +
                "FOREIGN KEY("+ COLUMN_TOKEN + ") REFERENCES " + Request.TABLE_NAME +
                "(token)" +
                " ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static List<RequestComment> getRequestCommentsWithToken(String token) {
        final List<RequestComment> requestCommentList = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Sorting on created_datetime, ascending by default, returns the oldest comment first. The
        // projection order here is the one getRequestCommentFromCursor reads by index.
        Cursor requestCommentsCursor = db.query(TABLE_NAME, new String[]{
                        COLUMN_COMMENT_CODE,
                        COLUMN_ACCOUNT_ID,
                        COLUMN_COMMENT,
                        COLUMN_CREATED_DATETIME,
                        COLUMN_USER_AVATAR,
                        COLUMN_USER_NICKNAME,
                        COLUMN_TOKEN
                },
                COLUMN_TOKEN + " = ?",
                new String[]{token},
                null,
                null,
                COLUMN_CREATED_DATETIME);
        if (requestCommentsCursor.moveToFirst()) {
            do {
                RequestComment requestComment = getRequestCommentFromCursor(requestCommentsCursor);
                requestCommentList.add(requestComment);
            } while (requestCommentsCursor.moveToNext());
        }
        requestCommentsCursor.close();
        return requestCommentList;
    }

    public static void loadBulkData(Collection<GsonRequestComment> comments, Request request) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            // Deleting the token's existing comments first makes the load a full replacement, so
            // comments absent from the new collection disappear. If any step below throws, the
            // exception is printed and endTransaction rolls back this delete too, which keeps the
            // previous set.
            db.delete(TABLE_NAME, COLUMN_TOKEN + " = ?", new String[]{request.getToken()});
            for (GsonRequestComment comment : comments) {
                ContentValues values = valuesFromGsonComment(comment, request);
                // A duplicate comment_code makes insert return -1 instead of throwing, so that one
                // comment is dropped and the rest still commit.
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static void saveNewComment(GsonRequestComment comment, Request request) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            ContentValues values = valuesFromGsonComment(comment, request);
            // If a comment with the same code is already stored, insert returns -1 and leaves the
            // stored row unchanged. The caller is not told.
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues valuesFromGsonComment(GsonRequestComment comment, Request request) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COMMENT_CODE, comment.getComment_code());
        values.put(COLUMN_COMMENT, comment.getDescription());
        // A null creation date throws here, and both callers then roll back their whole
        // transaction.
        values.put(COLUMN_CREATED_DATETIME, comment.getCreated_datetime().getTime());
        values.put(COLUMN_TOKEN, request.getToken());
        GsonUser user;
        // The regular user takes precedence, and the back-office user is used only when no regular
        // user is attached. If neither is present, the avatar and nickname are left out and stored
        // as NULL.
        if (comment.getUser() != null) {
            user = comment.getUser();
        } else {
            user = comment.getBackoffice_user();
        }
        if (user != null) {
            values.put(COLUMN_USER_AVATAR, user.getAvatar());
            // A null or empty nickname falls back to the visible name, so nickname "" with visible
            // name "V" stores "V".
            if (!TextUtils.isEmpty(user.getNickname())) {
                values.put(COLUMN_USER_NICKNAME, user.getNickname());
            } else {
                values.put(COLUMN_USER_NICKNAME, user.getVisible_name());
            }
        }
        return values;
    }

    /**
     * Expects the seven columns in the order queried by getRequestCommentsWithToken, from comment
     * code at index 0 to token at index 6. A cursor with a different projection would fill the
     * wrong fields. The method does not move the cursor, so the caller must position it first.
     */
    public static RequestComment getRequestCommentFromCursor(Cursor requestCommentCursor) {
        RequestComment requestComment = new RequestComment();
        requestComment.comment_code = requestCommentCursor.getString(0);
        requestComment.account_id = requestCommentCursor.getString(1);
        requestComment.comment = requestCommentCursor.getString(2);

        // getLong recovers the milliseconds written from Date.getTime, whatever numeric type the
        // REAL column reports.
        long createdDateTime = requestCommentCursor.getLong(3);
        requestComment.created_datetime = new Date(createdDateTime);
        requestComment.user_avatar = requestCommentCursor.getString(4);
        requestComment.user_nickname = requestCommentCursor.getString(5);
        requestComment.token = requestCommentCursor.getString(6);
        return requestComment;
    }

    //--------FIELDS-------------------------------------
    public int getRequest_comment_code() {
        return request_comment_code;
    }

    public void setRequest_comment_code(int request_comment_code) {
        this.request_comment_code = request_comment_code;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getComment_code() {
        return comment_code;
    }

    public void setComment_code(String comment_code) {
        this.comment_code = comment_code;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public Date getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(Date created_datetime) {
        this.created_datetime = created_datetime;
    }

    public String getUser_nickname() {
        return user_nickname;
    }

    public void setUser_nickname(String user_nickname) {
        this.user_nickname = user_nickname;
    }

    public String getToken() {
        return token;
    }

}
