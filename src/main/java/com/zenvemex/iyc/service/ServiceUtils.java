/*
 * Runs one HTTP request per call on the AsyncTask thread pool and reports the outcome to a
 * ConnectionCompletionHandler on the main thread. The two shorter performConnection overloads fill
 * in defaults and delegate to the six-argument one. That method reads the access token on the
 * calling thread, then builds and sends the form body and reads the response in doInBackground.
 * Results cross threads in a HashMap under the keys "data", "connection" and "error", which
 * onPostExecute unpacks into the handler's three arguments.
 */
package com.zenvemex.iyc.service;

import android.os.AsyncTask;

import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.util.RequestTemplate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP for the Open010 calls: each connection runs in an AsyncTask and hands the body, the
 * connection and any exception to the handler on the main thread.
 */
public class ServiceUtils {

    /**
     * Callback that reports only whether a service call succeeded.
     */
    public interface CompletionHandler {
        void call(boolean success);
    }

    /**
     * Callback that also passes the server's GsonOpen010Error along with the success flag.
     */
    public interface CompletionHandlerWithError {
        void call(boolean success, GsonOpen010Error error);
    }

    /**
     * Receives the raw outcome: data is the body as a String, empty when nothing was read;
     * connection is null only if opening it threw; ex is null when nothing was thrown.
     */
    public interface ConnectionCompletionHandler {
        void call(Object data, HttpURLConnection connection, Exception ex);
    }

    /**
     * No authentication and no template, so the request carries only params, if any.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(String url, HashMap<String, String> params, String method, ConnectionCompletionHandler handler) {
        return performConnection(url, params, false, null, method, handler);
    }

    /**
     * No template; authenticated decides whether a Bearer header is added.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(String url, HashMap<String, String> params, boolean authenticated, String method, ConnectionCompletionHandler handler) {
        return performConnection(url, params, authenticated, null, method, handler);
    }

    /**
     * Form fields go url-encoded in the body; the template adds its metadata answers. An
     * authenticated call sends the signed-in user's access token.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String url, final HashMap<String, String> params, boolean authenticated, final RequestTemplate requestTemplate, final String method, final ConnectionCompletionHandler handler) {
        // The token is read now, on the caller's thread, so the request uses the login state at
        // call time; a null token means no Authorization header is sent.
        final String accessToken = authenticated ? ApplicationUser.getAccessToken() : null;
        AsyncTask<Void, Void, HashMap<String, Object>> task = new AsyncTask<Void, Void, HashMap<String, Object>>() {

            @Override
            protected HashMap<String, Object> doInBackground(Void... voids) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                // Starts empty so the handler gets "" rather than null when no body is read, for
                // example after an exception.
                String body = "";
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    if (accessToken != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    }
                    // With neither params nor a template, no body and no Content-Type are sent.
                    if (params != null || requestTemplate != null) {
                        StringBuilder form = new StringBuilder();
                        if (params != null) {
                            for (Map.Entry<String, String> param : params.entrySet()) {
                                // Entries with a null value are dropped. Keys and values are UTF-8
                                // url-encoded, so {"a": "x y"} gives a=x+y. Field order follows
                                // the HashMap's iteration order.
                                if (param.getValue() != null) {
                                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
                                }
                            }
                        }
                        // The template's metadata is appended as it comes, already encoded, after
                        // the params.
                        String metadata = requestTemplate != null ? requestTemplate.getRequestMetadataEncoded() : null;
                        // A null or empty metadata string adds nothing, so the body never ends in
                        // a stray &.
                        if (metadata != null && !metadata.isEmpty()) {
                            form.append(form.length() == 0 ? "" : "&").append(metadata);
                        }
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    // Any status of 400 or above is read from the error stream so the server's
                    // error body still reaches the handler; getErrorStream can return null, hence
                    // the check below.
                    InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    if (in != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, n);
                        }
                        in.close();
                        body = bytes.toString("UTF-8");
                    }
                } catch (Exception e) {
                    // Any failure, from opening the connection to reading it, is kept for the
                    // handler. A partly read body is lost, because body is assigned only after the
                    // full read.
                    result.put("error", e);
                }
                result.put("data", body);
                // The connection is passed on even after an exception, so the handler can still
                // query it.
                result.put("connection", connection);
                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> result) {
                // Runs on the main thread. The casts match the types stored in doInBackground.
                handler.call(result.get("data"), (HttpURLConnection) result.get("connection"), (Exception) result.get("error"));
            }
        };
        // The thread pool executor lets calls run in parallel instead of queueing on AsyncTask's
        // default serial executor.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
