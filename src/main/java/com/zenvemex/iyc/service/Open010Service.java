/*
 * Builds the Open010 server's URLs by joining the server_url from the application's default data
 * with a path and query string, with the ids and tokens inserted as given. Uploads of request
 * media go through a Retrofit interface built on the same base. Before an upload,
 * getCompressedFile turns the media's photo into a scaled-down JPEG file in the cache.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonRequestMedia;
import com.zenvemex.iyc.util.RequestTemplateMedia;

import java.io.File;
import java.io.FileOutputStream;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;

/**
 * The Open010 server's endpoints, built on the settings' server_url.
 */
public class Open010Service {

    /** Longest side of an uploaded photo, in pixels. */
    private static final int MAX_MEDIA_SIZE = 1024;

    /**
     * In this Retrofit interface, the jurisdiction id goes in the query string and the multipart
     * body carries the upload. The result comes back through the callback as a parsed
     * GsonRequestMedia rather than as a return value.
     */
    public interface SendRequestMediasService {
        @POST("/requests_medias")
        void update(@Query("jurisdiction_id") String jurisdictionId, @Body MultipartTypedOutput body, Callback<GsonRequestMedia> callback);
    }

    /**
     * The base is read on every call, so a changed server_url applies to the next URL or service
     * built.
     */
    private static String base() {
        return ApplicationController.getDefaultData().getServer_url();
    }

    public static String getJurisdictionDetailsURL(String jurisdictionId) {
        return base() + "/jurisdictions/" + jurisdictionId;
    }

    public static String getServicesURL(String jurisdictionId) {
        return base() + "/services?jurisdiction_ids=" + jurisdictionId;
    }

    /**
     * Floats are joined through their string form, and longitude comes before latitude. For
     * example, ("j1", -0.37f, 39.47f, "t") appends "&long=-0.37&lat=39.47&typology_ids=t" to the
     * services URL.
     */
    public static String getServicesWithZoneURL(String jurisdictionId, float longitude, float latitude, String typology) {
        return getServicesURL(jurisdictionId) + "&long=" + longitude + "&lat=" + latitude + "&typology_ids=" + typology;
    }

    public static String getServicesMetadataURL(String serviceId, String jurisdictionId) {
        return base() + "/services/" + serviceId + "?jurisdiction_id=" + jurisdictionId;
    }

    public static String getRequestsURL(String jurisdictionId) {
        return base() + "/requests?jurisdiction_ids=" + jurisdictionId;
    }

    /**
     * This overload puts the request token in the path and keeps the jurisdiction in the query
     * string.
     */
    public static String getRequestsURL(String token, String jurisdictionId) {
        return base() + "/requests/" + token + "?jurisdiction_id=" + jurisdictionId;
    }

    public static String getOwnRequestsURL() {
        return base() + "/me/requests";
    }

    public static String getFollowsRequestsURL() {
        return base() + "/me/follows";
    }

    public static String getFollowURL(String jurisdictionId) {
        return base() + "/following?jurisdiction_id=" + jurisdictionId;
    }

    public static String getReiterationUrl(String token) {
        return base() + "/requests/" + token + "/reiterations";
    }

    public static String getComplaintURL(String token) {
        return base() + "/requests/" + token + "/complaints";
    }

    /**
     * This overload names one request by token. The overload below, with no token, carries only
     * the jurisdiction.
     */
    public static String getCommentURL(String token, String jurisdictionId) {
        return base() + "/requests_comments?token=" + token + "&jurisdiction_id=" + jurisdictionId;
    }

    public static String getCommentURL(String jurisdictionId) {
        return base() + "/requests_comments?jurisdiction_id=" + jurisdictionId;
    }

    /**
     * Returns the URL of the jurisdiction's news categories, not the news itself.
     */
    public static String getNews(String jurisdictionId) {
        return base() + "/news_categories?jurisdiction_id=" + jurisdictionId;
    }

    public static String getAlerts(String jurisdictionId) {
        return base() + "/alerts?jurisdiction_id=" + jurisdictionId;
    }

    public static String getAlertCategories(String jurisdictionId) {
        return base() + "/alert_categories?jurisdiction_id=" + jurisdictionId;
    }

    public static String getLoginGoogleURL() {
        return base() + "/login/google";
    }

    /**
     * Builds a new RestAdapter on each call, with its endpoint fixed to the base at that moment.
     */
    public static SendRequestMediasService getSendRequestMediasService() {
        return new RestAdapter.Builder().setEndpoint(base()).build().create(SendRequestMediasService.class);
    }

    /**
     * A JPEG copy of the media's photo, scaled so that its longest side is at most
     * MAX_MEDIA_SIZE, in the activity's cache.
     */
    public static File getCompressedFile(Activity activity, RequestTemplateMedia media) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(media.getMedia_url_for_send());
        // The scale is capped at 1, so smaller photos are kept as they are. A 3000x2000 photo
        // gives 1024/3000, about 0.3413, and is scaled to 1024x683, while an 800x600 photo gives
        // min(1, 1.28) = 1 and is left unscaled.
        float scale = Math.min(1f, (float) MAX_MEDIA_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        // createTempFile gives a new uniquely named file in the cache directory on each call, and
        // nothing here deletes it.
        File file = File.createTempFile("media", ".jpg", activity.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        // The JPEG is written at quality 80 on the 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // The stream is closed so that the written bytes are flushed before the file is returned.
        out.close();
        return file;
    }
}
