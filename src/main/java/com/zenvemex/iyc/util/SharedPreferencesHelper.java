/*
 * Stores the request list's paging state in app-private shared preferences: the list position, the
 * current page, whether the last page was reached, and whether requests come from the list. Each
 * read or write opens the same preferences file by name, so every value shares one store. The
 * write methods commit with apply(), which updates the in-memory values at once and writes to disk
 * in the background. getPage, setPage and increasePage wrap the page pair for Activity callers,
 * and increasePage depends on the read and write using the same key.
 */
package com.zenvemex.iyc.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values share one preferences file, PREFS_LAST_UPDATE, opened with MODE_PRIVATE.
 */
public class SharedPreferencesHelper {
	private static final String FIELD_REQUEST_LIST_POSITION = "request_list_pos";
	private static final String FIELD_REQUEST_LIST_PAGE = "request_list_page";
	private static final String FIELD_REQUEST_LIST_LAST_PAGE = "request_list_last_page";
	private static final String FIELD_REQUEST_LAST_UPDATE = "last_request_update";
	private static final String FIELD_REQUEST_FROM_LIST = "requests_from_list";
	private static final String FIELD_JURISDICTION_LAST_UPDATE = "last_jurisdiction_update";

	private static final String PREFS_LAST_UPDATE = "prefs_last_update";

	public static int fetchRequestsListPos(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_LAST_UPDATE, Context.MODE_PRIVATE);
		// Returns 0 until a position has been stored.
		return settings.getInt(FIELD_REQUEST_LIST_POSITION, 0);
	}

	public static void saveRequestsListPage(Context context, int page) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_LAST_UPDATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(FIELD_REQUEST_LIST_PAGE, page);
		// apply() does not report failure, so a lost disk write goes unnoticed, but later reads in
		// this process still see the new value.
		editor.apply();
	}

	public static int fetchRequestsListPage(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_LAST_UPDATE, Context.MODE_PRIVATE);
		// The default is 1, so paging starts at page 1 rather than 0 when nothing is stored.
		return settings.getInt(FIELD_REQUEST_LIST_PAGE, 1);
	}

	public static void saveRequestsListLastPage(Context context,
			boolean isLastPage) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_LAST_UPDATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(FIELD_REQUEST_LIST_LAST_PAGE, isLastPage);
		editor.apply();
	}

	public static boolean isRequestsListLastPage(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_LAST_UPDATE, Context.MODE_PRIVATE);
		// Defaults to false, so an empty store means more pages may follow.
		return settings.getBoolean(FIELD_REQUEST_LIST_LAST_PAGE, false);
	}

	public static void saveRequestsFromList(Context context, boolean isFromList) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_LAST_UPDATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(FIELD_REQUEST_FROM_LIST, isFromList);
		editor.apply();
	}

	public static boolean fetchRequestsFromList(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_LAST_UPDATE, Context.MODE_PRIVATE);
		// Defaults to true when the flag has never been saved.
		return settings.getBoolean(FIELD_REQUEST_FROM_LIST, true);
	}

	public static int getPage(Activity activity) {
		return SharedPreferencesHelper.fetchRequestsListPage(activity);
	}

	public static void setPage(Activity activity, int page) {
		SharedPreferencesHelper.saveRequestsListPage(activity, page);
	}

	public static void increasePage(Activity activity) {
		// This is a read-modify-write with no locking, so two concurrent callers can both read the
		// same page and store the same next page.
		int page = getPage(activity);
		// With nothing stored, the page reads as 1 and 2 is saved; with 3 stored, 4 is saved.
		int nextPage = page + 1;
		setPage(activity, nextPage);
	}
}
