/*
 * Stores the items of RSS feeds per news source and reads them back per news category.
 * loadBulkData replaces a source's entries in one transaction. getNewsEntries finds entries
 * through the source table by category id and orders them by date. getImageUrlFromContent pulls
 * the first image address out of an entry's HTML. The table has no key column, so entries are
 * replaced per source rather than updated one by one.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One item of a news source's RSS feed.
 */
public class NewsEntry {
    public static final String TABLE_NAME = NewsEntry.class.getSimpleName();
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_SOURCE_ID = "source_id";

    /**
     * Matches an img tag, then the first src attribute inside it, with the value quoted in single
     * or double quotes. The value is captured up to the next quote, ignoring case. For <IMG
     * alt="x" SRC='a.jpg'> group 1 is a.jpg. An unquoted src does not match.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private String title;
    private String url;
    private String author;
    private String description;
    private String image;
    private Date date;

    public NewsEntry() {
    }

    /**
     * date holds epoch milliseconds, NULL when the feed gave none.
     */
    public static String getCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_AUTHOR + " TEXT, "
                + COLUMN_DESCRIPTION + " TEXT, "
                + COLUMN_IMAGE + " TEXT, "
                + COLUMN_DATE + " REAL, "
                + COLUMN_SOURCE_ID + " TEXT NOT NULL, "
                + "FOREIGN KEY(" + COLUMN_SOURCE_ID + ") REFERENCES " + NewsSource.TABLE_NAME + "(" + NewsSource.COLUMN_SOURCE_ID + ") ON DELETE CASCADE"
                + ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Replaces the source's entries with the given ones in one transaction.
     */
    public static void loadBulkData(List<NewsEntry> entries, String sourceId) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            // Deleting first means entries missing from the new list do not survive the reload.
            db.delete(TABLE_NAME, COLUMN_SOURCE_ID + " = ?", new String[]{sourceId});
            for (NewsEntry entry : entries) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_TITLE, entry.title);
                values.put(COLUMN_URL, entry.url);
                values.put(COLUMN_AUTHOR, entry.author);
                values.put(COLUMN_DESCRIPTION, entry.description);
                values.put(COLUMN_IMAGE, entry.image);
                if (entry.date != null)
                    values.put(COLUMN_DATE, entry.date.getTime());
                values.put(COLUMN_SOURCE_ID, sourceId);
                // insert returns -1 instead of throwing when a row fails. That row is then
                // skipped, and the others still commit.
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The newest entry of the category's sources, or null when it has none.
     */
    public static NewsEntry getLastNewsEntry(String categoryId) {
        // With newest-first order, a limit of "1" returns the single latest entry.
        List<NewsEntry> entries = getNewsEntries(categoryId, "1");
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * The entries of the category's sources, newest first; undated ones last.
     */
    public static List<NewsEntry> getNewsEntriesWithCategoryId(String categoryId) {
        return getNewsEntries(categoryId, null);
    }

    private static List<NewsEntry> getNewsEntries(String categoryId, String limit) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // The subquery picks every source id of the category, and entries of those sources are
        // returned. SQLite sorts NULL below all numbers, so under DESC the undated rows come last.
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{
                        COLUMN_TITLE,
                        COLUMN_URL,
                        COLUMN_AUTHOR,
                        COLUMN_DESCRIPTION,
                        COLUMN_IMAGE,
                        COLUMN_DATE
                },
                COLUMN_SOURCE_ID + " IN (SELECT " + NewsSource.COLUMN_SOURCE_ID + " FROM " + NewsSource.TABLE_NAME
                        + " WHERE " + NewsSource.COLUMN_CATEGORY_ID + " = ?)",
                new String[]{categoryId},
                null,
                null,
                COLUMN_DATE + " DESC",
                limit
        );
        List<NewsEntry> entries = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                NewsEntry entry = new NewsEntry();
                entry.title = cursor.getString(0);
                entry.url = cursor.getString(1);
                entry.author = cursor.getString(2);
                entry.description = cursor.getString(3);
                entry.image = cursor.getString(4);
                // The date is stored as epoch milliseconds and read back as a long. NULL becomes a
                // null date.
                entry.date = cursor.isNull(5) ? null : new Date(cursor.getLong(5));
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return entries;
    }

    /**
     * The src of the first img tag in the HTML, or null when there is none.
     */
    public static String getImageUrlFromContent(String html) {
        // find scans from the start of the text, so the first img tag in document order wins.
        Matcher matcher = IMG_SRC.matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
