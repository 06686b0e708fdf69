/*
 * Fetches and posts data for a jurisdiction over HTTP and turns push-message extras into system
 * notifications. Most network methods follow one path: they build a URL through Open010Service,
 * pass it to ServiceUtils.performConnection, and parse the JSON reply with Gson. They then store
 * the result through a database entity's bulk loader and tell a CompletionHandlerWithError whether
 * anything was parsed. Most read the jurisdiction from
 * ApplicationController.getCurrentJurisdiction() at call time and answer false at once when it is
 * null. Notification ids are a per-kind base plus the String.hashCode() of the message's id, so
 * the remove methods must be given that same hash. The alert and comment notification paths
 * refresh data first and notify only if that refresh succeeds.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.alert.AlertViewNotificationActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.OriginDevice;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.gson.GsonAlert;
import com.zenvemex.iyc.model.gson.GsonAlertCategory;
import com.zenvemex.iyc.model.gson.GsonCategory;
import com.zenvemex.iyc.model.gson.GsonJurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.model.gson.GsonReiterationOrComplaintResponse;
import com.zenvemex.iyc.model.gson.GsonRequest;
import com.zenvemex.iyc.model.gson.GsonRequestComment;
import com.zenvemex.iyc.model.gson.GsonRequestMedia;
import com.zenvemex.iyc.model.gson.GsonService;
import com.zenvemex.iyc.model.gson.GsonServiceMetadataAux;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.RequestTemplateMedia;
import com.zenvemex.iyc.util.SharedPreferencesHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class JurisdictionService {

    /**
     * Created eagerly when the class loads and handed out by getInstance; the private constructor
     * keeps other code from making more instances.
     */
    private static final JurisdictionService ourInstance = new JurisdictionService();
    private Jurisdiction jurisdiction;
    /**
     * Each base is added to id.hashCode() to form a notification id. For example, an id of "abc"
     * has hashCode 96354, which gives request notification 196354. The sum is plain int addition,
     * so a large hash wraps around as Java defines.
     */
    private static final int NOTIFICATION_REQUEST = 100000;
    private static final int NOTIFICATION_REQUEST_COMMENT = 200000;
    private static final int NOTIFICATION_NOTICE = 300000;
    private static final int NOTIFICATION_ALERT = 800000;
    public static JurisdictionService getInstance() {
        return ourInstance;
    }

    private JurisdictionService() {
    }

    /**
     * GETs the details for the given jurisdiction and writes them into that same object through
     * updateWithData. The handler gets true only when a 200 reply with a non-empty body was
     * parsed. Other statuses below 501 are logged and reported as false with no error object.
     */
    public static void loadJurisdictionDetails(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        String url = Open010Service.getJurisdictionDetailsURL(jurisdiction.getJurisdiction_id());
        ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {

            @Override
            public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                try {
                    GsonBuilder gsonB = new GsonBuilder();
                    // Timestamps are parsed with SimpleDateFormat rules, where Z expects a numeric
                    // zone offset such as +0100 after the seconds.
                    gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Gson gson = gsonB.create();
                    GsonJurisdiction gsonData = null;
                    String responseData = ((String) data);
                    // A 200 with an empty body falls through to the logging branch together with
                    // statuses 201 to 500, leaving gsonData null so the handler hears false.
                    if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                        gsonData = gson.fromJson(responseData, GsonJurisdiction.class);
                        jurisdiction.updateWithData(gsonData);
                    } else if (urlConnection.getResponseCode() >= 501) {
                        // Server errors carry their code as a string in the error field, which is
                        // copied into the numeric code field. A non-numeric value throws
                        // NumberFormatException, and the catch below turns that into a plain
                        // false.
                        GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                        gsonError.code = Integer.parseInt(gsonError.error);
                        completionHandler.call(false, gsonError);
                        return;
                    } else {
                        // Log only the last 1000 characters of the response
                        Log.d("com.zenvemex.iyc", urlConnection.getResponseCode() + responseData.substring(Math.max(0, responseData.length() - 1000), responseData.length()));
                    }
                    if (completionHandler != null) {
                        // Success means only that a body was parsed; an object with missing fields
                        // still counts as true.
                        completionHandler.call(gsonData != null, null);
                    }
                } catch (Exception ex) {
                    // Any failure ends here and reports false without an error object. This
                    // includes a null connection or a null body reaching isEmpty, an IOException
                    // from getResponseCode, or malformed JSON.
                    ex.printStackTrace();
                    if (completionHandler != null) {
                        completionHandler.call(false, null);
                    }
                }
            }
        });
    }

    /**
     * Fetches the whole service catalogue for the jurisdiction and passes the raw reply to
     * loadServicesInDatabase with inZone false. A null jurisdiction answers false at once, with no
     * network call.
     */
    public static void loadServices(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getServicesURL(jurisdiction.getJurisdiction_id());
            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    // data is cast to String here. When the connection produced no body, the null
                    // reaches loadServicesInDatabase and is handled by its status checks or its
                    // catch block.
                    loadServicesInDatabase((String)data, urlConnection, jurisdiction, completionHandler, false);
                }
            });
        }
    }

    /**
     * Follows the same path as loadServices, but the URL also carries a position and typology, and
     * the list is stored with Service.loadBulkDataForZone. Longitude is passed to the URL builder
     * before latitude, matching this method's parameter order.
     */
    public static void loadServicesWithZone(final Jurisdiction jurisdiction, float longitude, float latitude, String typology, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getServicesWithZoneURL(jurisdiction.getJurisdiction_id(), longitude, latitude, typology);
            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    loadServicesInDatabase((String)data, urlConnection, jurisdiction, completionHandler, true);
                }
            });
        }
    }

    /**
     * Shared parser for both service loaders. It reads a JSON array of services, starts background
     * fetches of their icons, then stores the list through the zone or full bulk loader chosen by
     * inZone. Unlike loadJurisdictionDetails, statuses between 201 and 500 are not logged; they
     * simply report false.
     */
    private static void loadServicesInDatabase(final String responseData, final HttpURLConnection urlConnection, final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler, final boolean inZone) {
        try {
            GsonBuilder gsonB = new GsonBuilder();
            gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Gson gson = gsonB.create();
            List<GsonService> gsonData = null;
            if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                // A body that is the JSON literal null makes fromJson return null. The icon loop
                // then throws a NullPointerException into the outer catch, which reports false and
                // stores nothing.
                gsonData = gson.fromJson(responseData, new TypeToken<ArrayList<GsonService>>() {}.getType());

                //Pre cache service icons
                for(final GsonService service : gsonData){
                    try {
                        // Only icon strings that URLUtil accepts as URLs are prefetched. The try
                        // around each icon swallows its own exception, so one bad entry neither
                        // stops the other icons nor blocks the database write.
                        if (URLUtil.isValidUrl(service.getService_icon())) {
                            // Each icon gets its own AsyncTask that loads the image synchronously
                            // through the shared ImageLoader and discards the bitmap, leaving only
                            // its cache warmed. On current platforms execute() runs AsyncTasks one
                            // after another on a single serial executor, so these fetches queue
                            // behind each other and ahead of any task started later.
                            new AsyncTask<Void, Void, Void>(){

                                @Override
                                protected Void doInBackground(Void... params) {
                                    ImageLoader.getInstance().loadImageSync(service.getService_icon());
                                    return null;
                                }

                            }.execute();
                        }
                    } catch(Exception e){}
                }

                // The icon tasks have only been started at this point. The services are written to
                // the database without waiting for any image to finish.
                if (inZone) {
                    Service.loadBulkDataForZone(gsonData, jurisdiction);
                } else {
                    Service.loadBulkData(gsonData, jurisdiction);
                }
            } else if (urlConnection.getResponseCode() >= 501) {
                // Same error handling as the other loaders: the string error field becomes the
                // numeric code, and parsing problems fall into the catch.
                GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                gsonError.code = Integer.parseInt(gsonError.error);
                completionHandler.call(false, gsonError);
                return;
            }

            if (completionHandler != null) {
                completionHandler.call(gsonData != null, null);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        }
    }

    /**
     * Fetches attribute metadata for one service in the current jurisdiction. The reply is used
     * only if its id equals the service's id. On a mismatch gsonData is reset to null, so nothing
     * is stored and the handler hears false.
     */
    public static void loadServiceMetadata(final Service service, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getServicesMetadataURL(service.getService_id(), jurisdiction.getJurisdiction_id());
            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();
                        GsonServiceMetadataAux gsonData = null;

                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, GsonServiceMetadataAux.class);
                            // A null service id throws a NullPointerException here, which the
                            // catch reports as false.
                            if (service.getService_id().equals(gsonData.id)) {
                                ServiceMetadata.loadBulkData(gsonData.attributes, service);
                            } else {
                                gsonData = null;
                            }
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads one page of requests, at most 250, optionally near a point, stores them, and updates
     * the paging state kept in shared preferences. It returns the AsyncTask from performConnection
     * so the caller holds the running fetch. It returns null when no jurisdiction is set, after
     * the handler has already been called with false.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> loadRequests(final Context context, final int requestedLastPage, double lat, double lng, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        AsyncTask<Void, Void, HashMap<String, Object>> task = null;
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getRequestsURL(jurisdiction.getJurisdiction_id());
            final int requestLimit = 250;
            // The extra parameters are appended with &, so they are joined onto the query string
            // that the base URL carries.
            url += "&limit=" + String.valueOf(requestLimit);
            // A position is sent only when both coordinates are non-zero. For example, lat 40.4
            // with lng 0.0 sends no position at all, and neither does a point exactly on the
            // equator or the prime meridian.
            if (lat != 0.0f && lng != 0.0f) {
                url += "&lat=" + String.valueOf(lat);
                url += "&long=" + String.valueOf(lng);
            }
            // Page 0 leaves the page parameter out entirely; any other value is sent as given.
            if (requestedLastPage != 0) {
                url += "&page=" + String.valueOf(requestedLastPage);
            }
            // This overload, unlike the four-argument one used for jurisdiction details and
            // services, returns the task it starts; that task is what this method hands back.
            task = ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();
                        ArrayList<GsonRequest> gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, new TypeToken<ArrayList<GsonRequest>>() {}.getType());
                            // An empty array skips the bulk load. gsonData is still non-null, so
                            // the handler later reports true.
                            if (gsonData.size() != 0) {
                                Request.loadBulkData(gsonData, jurisdiction);
                            }

                            int lastPage = -1;
                            try {
                                // The first value of the X-Last-Page header is read as an int. A
                                // missing header (get returns null), an empty value list or a
                                // non-numeric value all throw, and the empty catch leaves lastPage
                                // at -1.
                                lastPage = Integer.valueOf(urlConnection.getHeaderFields().get("X-Last-Page").get(0));
                            } catch (Exception e) { }

                            // When the server's last page differs from the page just asked for,
                            // the stored page counter is advanced. When they match, or the header
                            // was unusable, the list is marked as fully loaded. For example,
                            // requesting page 2 with X-Last-Page 5 increases the page, while
                            // requesting page 5 with X-Last-Page 5 saves the last-page flag.
                            if (lastPage != requestedLastPage && lastPage != -1) {
                                if (context != null) {
                                    // The context must be an Activity. Any other Context throws
                                    // ClassCastException after the requests are already stored,
                                    // and the catch then reports false.
                                    SharedPreferencesHelper.increasePage((Activity)context);
                                }
                            } else {
                                // This branch casts the context without the null test used above,
                                // so a null context is passed straight to
                                // saveRequestsListLastPage.
                                SharedPreferencesHelper.saveRequestsListLastPage((Activity)context, true);
                            }

                            // The update time is recorded only on a 200 reply with a body. Server
                            // errors and other statuses leave it unchanged.
                            ApplicationController.setRequestsUpdatedDate(false);
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
        return task;
    }

    /**
     * Fetches the user's own requests from a URL built without a jurisdiction id. It still needs a
     * current jurisdiction, both as the guard and to tag the rows that
     * Request.loadBulkDataForMyRequests stores.
     */
    public static void loadMyRequests(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getOwnRequestsURL();
            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();
                        ArrayList<GsonRequest> gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, new TypeToken<ArrayList<GsonRequest>>() {}.getType());
                            // A body of JSON null reaches the bulk loader as a null list. What
                            // happens then depends on that loader; if it throws, the catch reports
                            // false.
                            Request.loadBulkDataForMyRequests(gsonData, jurisdiction);

                            ApplicationController.setRequestsUpdateDates(false);
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same path as loadMyRequests, but for requests the user follows. It stores them with
     * Request.loadBulkDataForFollowingRequests and records the following-requests update time.
     */
    public static void loadFollowingRequests(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getFollowsRequestsURL();
            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();
                        ArrayList<GsonRequest> gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, new TypeToken<ArrayList<GsonRequest>>() {}.getType());
                            Request.loadBulkDataForFollowingRequests(gsonData, jurisdiction);

                            ApplicationController.setFollowingRequestsUpdatedDate(false);
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Downloads the comments of one request, addressed by its token and the current jurisdiction,
     * and stores them against that request object through RequestComment.loadBulkData.
     */
    public static void loadRequestComments(final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getCommentURL(request.getToken(), jurisdiction.getJurisdiction_id());
            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();
                        ArrayList<GsonRequestComment> gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, new TypeToken<ArrayList<GsonRequestComment>>() {}.getType());
                            RequestComment.loadBulkData(gsonData, request);
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Refreshes one request in place through updateWithData, using the request's token and the
     * current jurisdiction to build the URL. The request object passed in is changed directly, so
     * callers holding it see the new fields once the handler reports true.
     */
    public static void loadRequestDetails(final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getRequestsURL(request.getToken(), jurisdiction.getJurisdiction_id());
            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();

                        GsonRequest gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            //GetRequest does not return an array
                            gsonData = gson.fromJson(responseData, GsonRequest.class);

                            request.updateWithData(gsonData);
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts a new request built from the template as form fields. The template object itself is
     * also passed to performConnection. On success the new request is stored and its token and
     * service_request_id are written back into the template, giving the caller the token that
     * sendRequestMediaArray sends with each media file.
     */
    public static void sendRequest(final RequestTemplate requestTemplate, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getRequestsURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("jurisdiction_id", jurisdiction.getJurisdiction_id());
            data.put("service_id", requestTemplate.getService_id());
            data.put("description", requestTemplate.getRequest_description());
            data.put("lat", String.valueOf(requestTemplate.getLocation_lat()));
            data.put("long", String.valueOf(requestTemplate.getLocation_lng()));
            data.put("address_string", requestTemplate.getAddress_string());
            // The public flag is sent as the literal text true or false rather than as a number.
            data.put("public", (requestTemplate.isPublic()) ? "true" : "false");

            data.put("device_id", getDeviceID());
            // The origin device id is looked up for the current jurisdiction, so the value sent
            // can differ between jurisdictions.
            data.put("device_type", OriginDevice.selectAndroidOriginDevice(jurisdiction.getJurisdiction_id()).getId());
            data.put("app_key", ApplicationController.getDefaultData().getApi_key());

            ServiceUtils.performConnection(url, data, true, requestTemplate, "POST", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        // A plain Gson is used here, without the date format set in the other
                        // methods, so any dates in the reply use Gson's default date parsing.
                        Gson gson = new Gson();

                        GsonRequest gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            // The create endpoint answers with an array. Only its first element
                            // supplies the token and id, while the whole list goes to
                            // loadNewRequestData. An empty array or a null first element leaves
                            // gsonData null and the handler hears false.
                            ArrayList<GsonRequest> gsonObjectData = gson.fromJson(responseData, new TypeToken<ArrayList<GsonRequest>>() {}.getType());
                            if (gsonObjectData != null && gsonObjectData.size() != 0 && gsonObjectData.get(0) != null) {
                                gsonData = gsonObjectData.get(0);
                                Request.loadNewRequestData(requestTemplate, gsonObjectData, jurisdiction);
                                requestTemplate.setToken(gsonData.getToken());
                                requestTemplate.setService_request_id(gsonData.getService_request_id());
                            }
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        } else if (urlConnection.getResponseCode() == 401) {
                            GsonOpen010Error gsonError = new GsonOpen010Error();
                            gsonError.code = 401;
                            completionHandler.call(false, gsonError);
                            return;
                        } else {
                            Log.d("com.zenvemex.iyc", urlConnection.toString() + urlConnection.getResponseCode() + responseData);
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts a follow for the given request and copies the following flag and follower count from
     * the reply into the request object. The local state is taken from the server's answer rather
     * than toggled here.
     */
    public static void sendRequestFollow(final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getFollowURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("service_request_id", request.getService_request_id());
            data.put("app_key", ApplicationController.getDefaultData().getApi_key());

            ServiceUtils.performConnection(url, data, true, "POST", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();

                        GsonRequest gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, GsonRequest.class);

                            // isFollowing() returns an object whose isFollowing field holds the
                            // flag. A reply without it throws NullPointerException, the catch
                            // reports false, and the request is left unchanged.
                            request.setFollowing(gsonData.isFollowing().isFollowing);
                            request.setFollowing_count(gsonData.getFollowing_count());
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts a reiteration for a request, guarded by the request's token rather than by the current
     * jurisdiction. The source id is chosen for the request's own jurisdiction. On success the
     * request is marked as supported, and its count is taken from the request nested in the reply.
     */
    public static void sendRequestReiteration(final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        if (request.getToken() == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getReiterationUrl(request.getToken());

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("source", OriginDevice.selectAndroidOriginDevice(request.getJurisdiction_id()).getId());

            ServiceUtils.performConnection(url, data, true, "POST", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();

                        GsonReiterationOrComplaintResponse gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, GsonReiterationOrComplaintResponse.class);

                            request.setSupporting(true);
                            request.setSupportin_count(gsonData.getRequest().getSupporting_count());
                        } else if (urlConnection.getResponseCode() >= 400) {
                            List<GsonOpen010Error> gsonError = gson.fromJson(responseData, new TypeToken<ArrayList<GsonOpen010Error>>() {}.getType());

                            if (gsonError!=null && gsonError.size() > 0) {
                                completionHandler.call(false, gsonError.get(0));
                            } else {
                                completionHandler.call(false, null);
                            }
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts a complaint about a request and follows the same path as sendRequestReiteration. On
     * success it marks the request as complained about and copies the complaining count from the
     * nested request in the reply.
     */
    public static void sendRequestComplaint(final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        if (request.getToken() == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getComplaintURL(request.getToken());

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("source", OriginDevice.selectAndroidOriginDevice(request.getJurisdiction_id()).getId());

            ServiceUtils.performConnection(url, data, true, "POST", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();

                        GsonReiterationOrComplaintResponse gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, GsonReiterationOrComplaintResponse.class);

                            request.setComplaining(true);
                            request.setComplaining_count(gsonData.getRequest().getComplaining_count());
                        } else if (urlConnection.getResponseCode() >= 400) {
                            List<GsonOpen010Error> gsonError = gson.fromJson(responseData, new TypeToken<ArrayList<GsonOpen010Error>>() {}.getType());

                            if (gsonError!=null && gsonError.size() > 0) {
                                completionHandler.call(false, gsonError.get(0));
                            } else {
                                completionHandler.call(false, null);
                            }
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Uploads media one file at a time by recursion: each successful upload starts the next index,
     * so files go up in list order with at most one in flight. The first failure ends the chain.
     * For example, with three files and the second failing, file 0 is sent, false is reported
     * after file 1, and file 2 is never tried. An index at or past the end, including an empty
     * list, reports true at once.
     */
    public static void sendRequestMediaArray(final Activity activity, final List<RequestTemplateMedia> medias, final int index, final String token, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        if (index < medias.size()) {
            sendRequestMedia(activity, medias.get(index), token, new ServiceUtils.CompletionHandlerWithError() {

                @Override
                public void call(boolean finishedOk, GsonOpen010Error error) {
                    if(finishedOk) {
                        sendRequestMediaArray(activity, medias, index + 1, token, completionHandler);
                    } else if (error != null){
                        completionHandler.call(false, error);
                    } else {
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        } else {
            if (completionHandler != null) {
                completionHandler.call(true, null);
            }
        }
    }

    /**
     * Builds a multipart body with the app key, the request token, the media's type and a
     * compressed copy of the file from Open010Service.getCompressedFile. It posts the body through
     * a Retrofit service for the current jurisdiction, and Retrofit's Callback decides the
     * outcome. Failure details are dropped, so the handler always gets false with no error object.
     */
    public static void sendRequestMedia(final Activity activity, RequestTemplateMedia media, String token, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        try {
            // The file part is labelled image/jpg whatever the media is; its actual type travels
            // only in the separate type field.
            String type = "image/jpg"; //TODO get the correct type
            MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
            multipartTypedOutput.addPart("app_key", new TypedString(ApplicationController.getDefaultData().getApi_key()));
            multipartTypedOutput.addPart("token", new TypedString(token));
            multipartTypedOutput.addPart("type", new TypedString(media.getType()));

            TypedFile typedFile = new TypedFile(type, Open010Service.getCompressedFile(activity, media));
            multipartTypedOutput.addPart("media", typedFile);

            Open010Service.SendRequestMediasService sendRequestMediasService = Open010Service.getSendRequestMediasService();

            // A null current jurisdiction throws NullPointerException here, before anything is
            // sent, and the catch below reports false.
            sendRequestMediasService.update(ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), multipartTypedOutput, new Callback<GsonRequestMedia>() {
                @Override
                public void success(GsonRequestMedia gsonRequestMedia, Response response) {
                    if (completionHandler != null) {
                        completionHandler.call(true, null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (completionHandler != null) {
                        completionHandler.call(false, null);
                    }
                }
            });
        } catch (Exception e) {
            // Errors while building the body, such as compression failing, end here and report
            // false.
            e.printStackTrace();
            completionHandler.call(false, null);
        }
    }

    /**
     * Posts comment text with the request's token and the app key. On a 200 reply it saves the
     * returned comment locally through RequestComment.saveNewComment, so the local store holds it
     * without reloading the request's comments.
     */
    public static void sendRequestComment(final Request request, String comment, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getCommentURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("token", request.getToken());
            data.put("description", comment);
            data.put("app_key", ApplicationController.getDefaultData().getApi_key());

            ServiceUtils.performConnection(url, data, true, "POST", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();

                        GsonRequestComment gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, GsonRequestComment.class);

                            RequestComment.saveNewComment(gsonData, request);
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the news categories for the current jurisdiction and replaces or merges them through
     * NewsCategory.loadBulkData. Like the service loaders, it uses the four-argument
     * performConnection overload.
     */
    public static void loadNewsCategories(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getNews(jurisdiction.getJurisdiction_id());
            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();
                        ArrayList<GsonCategory> gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, new TypeToken<ArrayList<GsonCategory>>() {}.getType());

                            NewsCategory.loadBulkData(gsonData, jurisdiction);
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches alerts only when a jurisdiction is set and its alerts module is on; otherwise it
     * answers false without a request. After storing them it records the update time and sends a
     * local broadcast, which stays inside this app's process.
     */
    public static void loadAlerts(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null || !jurisdiction.getModule_alerts()) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getAlerts(jurisdiction.getJurisdiction_id());
            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();
                        ArrayList<GsonAlert> gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, new TypeToken<ArrayList<GsonAlert>>() {}.getType());

                            Alert.loadBulkData(gsonData, jurisdiction);

                            ApplicationController.setAlertsUpdatedDate(false);

                            // Receivers registered with LocalBroadcastManager for the
                            // ALERTS_DID_UPDATE_NOTIFICATION action are told that fresh alerts are
                            // stored. The broadcast is sent only after Alert.loadBulkData has
                            // returned.
                            Intent intentAlertsDidUpdate = new Intent("ALERTS_DID_UPDATE_NOTIFICATION");
                            LocalBroadcastManager.getInstance(ApplicationController.getApplication()).sendBroadcast(intentAlertsDidUpdate);
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches alert categories with format=hierarchy added to the URL. The reply is read as a
     * single GsonAlertCategory object rather than an array and stored through
     * AlertCategory.loadBulkData.
     */
    public static void loadAlertCategories(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null) {
            if (completionHandler != null) {
                completionHandler.call(false, null);
            }
        } else {
            String url = Open010Service.getAlertCategories(jurisdiction.getJurisdiction_id());
            url += "&format=hierarchy";
            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object data, HttpURLConnection urlConnection, Exception error) {
                    try {
                        String responseData = ((String) data);
                        GsonBuilder gsonB = new GsonBuilder();
                        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gsonB.create();
                        GsonAlertCategory gsonData = null;
                        if (urlConnection.getResponseCode() == 200 && !responseData.isEmpty()) {
                            gsonData = gson.fromJson(responseData, GsonAlertCategory.class);

                            AlertCategory.loadBulkData(gsonData, jurisdiction);
                        } else if (urlConnection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonError = gson.fromJson(responseData, new TypeToken<GsonOpen010Error>() {}.getType());
                            gsonError.code = Integer.parseInt(gsonError.error);
                            completionHandler.call(false, gsonError);
                            return;
                        }

                        if (completionHandler != null) {
                            completionHandler.call(gsonData != null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (completionHandler != null) {
                            completionHandler.call(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Cancels a request notification. The argument must be the String.hashCode() of the id that
     * createRequestNotification used, because the notification id is NOTIFICATION_REQUEST plus
     * that hash.
     */
    public static void removeUpdateRequestNotification(Context ctx, int request_token_hash) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_REQUEST + request_token_hash);
    }

    /**
     * Cancels a notice notification made by createNoticeNotification. It takes the same hash of
     * the message id and adds it to NOTIFICATION_NOTICE.
     */
    public static void removeQuestionServedNotification(Context ctx, int request_token_hash) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_NOTICE + request_token_hash);
    }

    /**
     * Cancels an alert notification made by createAlertNotification, using NOTIFICATION_ALERT plus
     * the hash of the alert's id.
     */
    public static void removeCustomNotification(Context ctx,int custom_token_hash) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ALERT + custom_token_hash);
    }

    /**
     * Builds a request notification from push extras. msg falls back to a default string, and
     * nothing is shown when the id is missing. Tapping opens RequestViewActivity with the id as
     * request_token.
     */
    public static void createRequestNotification(Context ctx, Bundle extras) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        String text = extras.getString("msg");
        if (text == null) {
            text = ctx.getString(R.string.default_notification_request_msg);
        }
        String notification_id = extras.getString("id");

        if (notification_id != null) {
            Bundle on_click = new Bundle();
            on_click.putString("request_token", notification_id);
            Intent notification_intent = new Intent(ctx, RequestViewActivity.class);
            notification_intent.putExtras(on_click);

            // The request code is the notification's id, so each notification keeps its own
            // PendingIntent and FLAG_UPDATE_CURRENT cannot give it another request's token.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_REQUEST + notification_id.hashCode(), notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.notification).setAutoCancel(true).setContentTitle(ctx.getString(R.string.notification_requests)).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text).setSound(soundUri);
            mBuilder.setContentIntent(contentIntent);

            // The same id always maps to the same notification id, so a second push for one
            // request replaces the first instead of adding another entry.
            int mNotificationId = NOTIFICATION_REQUEST + (notification_id.hashCode());
            mNotificationManager.notify(mNotificationId, mBuilder.build());
        }
    }

    /**
     * Builds a news notification that opens MainActivity. Every notice uses request code 0 with
     * the same extra-less intent, so all share one PendingIntent that FLAG_UPDATE_CURRENT just
     * refreshes. The id only sets the notification id and gates whether anything is shown.
     */
    public static void createNoticeNotification(Context ctx, Bundle extras) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        String text = extras.getString("msg");
        if (text == null) {
            text = ctx.getString(R.string.default_notification_news_msg);
        }
        String notification_id = extras.getString("id");
        Intent notification_intent = new Intent(ctx,MainActivity.class);

        if (notification_id != null) {
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.notification).setAutoCancel(true).setContentTitle(ctx.getString(R.string.notification_news)).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text).setSound(soundUri);
            mBuilder.setContentIntent(contentIntent);

            int mNotificationId = NOTIFICATION_NOTICE + (notification_id.hashCode());
            mNotificationManager.notify(mNotificationId, mBuilder.build());
        }
    }

    /**
     * Returns true when the top activity of the most recent running task belongs to another
     * package. It returns false for an empty task list or when this app is on top.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Refreshes alerts first and shows the notification only if that load succeeded. A missing
     * jurisdiction, a disabled alerts module or a failed fetch therefore produce no notification,
     * and the extras are read only inside that callback.
     */
    public static void createAlertNotification(final Context ctx, final Bundle extras) {
        loadAlerts(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean finishedOk, GsonOpen010Error error) {
                if (finishedOk) {
                    NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent notification_intent = new Intent(ctx, AlertViewNotificationActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from the PendingIntent even
                    // when no task of this app is in the foreground.
                    notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    extras.getString("jurisdiction_id");
                    String text = extras.getString("msg");
                    String notification_id = extras.getString("id");
                    if (text == null) {
                        text = ctx.getString(R.string.default_notification_alert_msg);
                    }

                    // The bundle is added twice. The second putExtras copies it again, so the
                    // intent ends up with "com.zenvemex.iyc.alert_code", "alert_code" and
                    // "go_to_alerts".
                    Bundle on_click = new Bundle();
                    on_click.putString("com.zenvemex.iyc.alert_code", notification_id);
                    notification_intent.putExtras(on_click);
                    on_click.putString("alert_code", notification_id);
                    on_click.putBoolean("go_to_alerts", true);
                    notification_intent.putExtras(on_click);

                    if (notification_id != null) {
                        // Using the current time, cut to an int, as the request code gives each
                        // alert its own PendingIntent. FLAG_UPDATE_CURRENT then cannot overwrite
                        // the extras of an earlier alert still showing, although two alerts in the
                        // same millisecond would share one.
                        PendingIntent contentIntent = PendingIntent.getActivity(ctx, (int)System.currentTimeMillis(), notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.notification).setAutoCancel(true).setContentTitle(ctx.getString(R.string.notification_alert)).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text).setSound(soundUri);
                        mBuilder.setContentIntent(contentIntent);

                        // The notification id still comes from the alert's id, so a repeated push
                        // for one alert replaces its entry while getting a fresh PendingIntent.
                        int mNotificationId = NOTIFICATION_ALERT + (notification_id.hashCode());
                        mNotificationManager.notify(mNotificationId, mBuilder.build());
                    }
                }
            }
        });
    }

    /**
     * Shows a comment notification only for a request the user owns or follows. It refreshes the
     * user's own requests and looks up the token, and if that misses, refreshes the followed
     * requests and looks again. No notification appears when neither list holds the token. A
     * failed own-requests load also ends the path without trying the followed list.
     */
    public static void createRequestCommentNotification(final Context context, final Bundle extras) {
        final String message = extras.getString("msg");
        final String token = extras.getString("id");
        loadMyRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean finishedOk, GsonOpen010Error error) {
                if (finishedOk) {
                    Request request = Request.getRequestWithToken(token);
                    if (request != null) {
                        createRequestCommentNotificationWithId(token, message, context);
                    } else {
                        loadFollowingRequests(new ServiceUtils.CompletionHandlerWithError() {
                            @Override
                            public void call(boolean finishedOk, GsonOpen010Error error) {
                                if (finishedOk) {
                                    Request request = Request.getRequestWithToken(token);
                                    if (request != null) {
                                        createRequestCommentNotificationWithId(token, message, context);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds the comment notification that opens RequestViewActivity with request_token and
     * show_comment set. Its base differs from NOTIFICATION_REQUEST, so a status update and a
     * comment on the same token get separate notifications and separate PendingIntents. A null
     * message falls back to a default string formatted with the token.
     */
    private static void createRequestCommentNotificationWithId(String requestId, String message, Context ctx) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle on_click = new Bundle();
        on_click.putString("request_token", requestId);
        on_click.putBoolean("show_comment", true);

        if (requestId != null) {
            String text = message;
            if (text == null) {
                text = ctx.getString(R.string.default_notification_request_comment_msg, requestId);
            }

            Intent notification_intent = new Intent(ctx, RequestViewActivity.class);
            notification_intent.putExtras(on_click);

            PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_REQUEST_COMMENT + requestId.hashCode(), notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.notification).setAutoCancel(true).setContentTitle(ctx.getString(R.string.notification_comment)).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text).setSound(soundUri);
            mBuilder.setContentIntent(contentIntent);

            int mNotificationId = NOTIFICATION_REQUEST_COMMENT + (requestId.hashCode());
            mNotificationManager.notify(mNotificationId, mBuilder.build());
        }
    }

    /**
     * Reads the platform's ANDROID_ID through the application's content resolver; sendRequest
     * sends this value as device_id.
     */
    public static String getDeviceID(){
        return Settings.Secure.getString(ApplicationController.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
