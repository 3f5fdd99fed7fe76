/*
 * Sends fire-and-forget HTTP requests about push tokens and call rejection to a backend, and
 * builds WebSocket URIs for the same backend. A boolean "staging" preference chooses between the
 * production and staging base URIs. In staging, a stored string preference can replace the base.
 * updateToken, revokeToken and rejectCall each turn their arguments into a path and pass it to
 * performRequest. performRequest opens the connection through getConnection on a background thread
 * and only logs the outcome, so no result or error ever reaches the caller.
 */
package com.ralrario.state;

import android.content.Context;
import android.os.AsyncTask;

import com.ralrario.module.sharedpreferences.SharedHandler;
import com.ralrario.util.RalrarioLogger;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.UUID;

public class HttpStateUpdater {

    private static final String TAG = "HttpStateUpdater";

    private static String productionUri = "https://mob-prod.example:443";
    private static String stagingUri = "https://mob-staging.example:443";

    private static String productionWsUri = "wss://mob-prod.example:443";
    private static String stagingWsUri = "wss://mob-staging.example:443";

    private static int connectTimeoutMs = 3000;
    private static int readTimeoutMs = 3000;

    /**
     * The preference is read again on every call, so a change takes effect with the next request
     * or URI.
     */
    private static Boolean staging(Context context) {
        return SharedHandler.instance(context).getBoolean("staging");
    }

    private static String updateUri(Context context) {
        return staging(context) ? stagingSetting(context, "stagingUri", stagingUri) : productionUri;
    }

    private static String wsUri(Context context) {
        return staging(context) ? stagingSetting(context, "stagingWsUri", stagingWsUri) : productionWsUri;
    }

    /**
     * A stored "stagingUri" or "stagingWsUri" points staging at another server, such as one on this
     * machine; unset, the URI stays as written.
     */
    private static String stagingSetting(Context context, String key, String uri) {
        String stored = SharedHandler.instance(context).getString(key);
        return stored != null ? stored : uri;
    }


    /**
     * Returns null, after logging, if the URI cannot be built, so callers must check for null.
     */
    public static URI createWebSocketUri(Context context, String wsPath, String token) {
        try {
            URI origin = new URI(wsUri(context) + wsPath);
            String oldQuery = origin.getQuery();
            String newQuery = (oldQuery != null) ? oldQuery + "&" + token : token;
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component.
            return new URI(origin.getScheme(), origin.getAuthority(), origin.getPath(), newQuery, origin.getFragment());
        } catch (Throwable t) {
            RalrarioLogger.error(TAG, "FAiled to create ");
        }
        return null;
    }

    /**
     * ccId, userId and gsmOffHook must be non-null. A null throws here on the caller's thread,
     * before any request is queued.
     */
    public static void updateToken(final Context context
            , final String appId
            , final String newToken
            , final UUID ccId
            , final UUID userId
            , final Boolean gsmOffHook) {

        RalrarioLogger.info(TAG, "Updating appId: " + appId + ", ccId = " + ccId + ", userId: " + userId + ", gsmOffHook: " + gsmOffHook);

        // Path segments follow this order: ccId, userId, appId, token, then gsmOffHook as "true"
        // or "false".
        performRequest(context, "POST", "/firebase/token/update/" + ccId.toString() + "/" + userId.toString() + "/" + appId + "/" + newToken + "/" + gsmOffHook.toString());
    }


    public static void revokeToken(final Context context, final String appId, final UUID ccId, final UUID userId) {
        RalrarioLogger.info(TAG, "Revoke appId: " + appId + ", ccId = " + ccId + ", userId: " + userId);
        performRequest(context, "DELETE", "/firebase/token/delete/" + ccId.toString() + "/" + userId.toString() + "/" + appId);
    }

    public static void rejectCall(Context context, UUID sessionId, String tag, UUID userId, UUID ccId, String to) {
        RalrarioLogger.info(TAG, "Rejecting call: sessionId=" + sessionId + ", tag=" + tag);
        // ccId, userId and sessionId must be non-null, or a NullPointerException is thrown here on
        // the caller's thread.
        performRequest(context, "DELETE", "/call/" + ccId.toString() + "/" + userId.toString() + "/" + sessionId.toString() + "/" + tag + "/" + to);
    }


    private static void performRequest(final Context context, final String method, final String path) {
        // AsyncTask.execute uses AsyncTask's default executor, which runs queued tasks one at a
        // time, so requests reach the server in the order they were made.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed open returns null, and the next line then throws; the catch below
                    // logs that failure.
                    HttpURLConnection httpURLConnection = getConnection(context, path);
                    httpURLConnection.setReadTimeout(readTimeoutMs);
                    httpURLConnection.setRequestMethod(method);
                    httpURLConnection.setConnectTimeout(connectTimeoutMs);
                    httpURLConnection.connect();
                    int status = httpURLConnection.getResponseCode();
                    // Only 200 and 204 count as success; any other status is logged and not
                    // retried.
                    if (status != HttpURLConnection.HTTP_NO_CONTENT && status != HttpURLConnection.HTTP_OK)
                        RalrarioLogger.error(TAG, "Failed to perfrom request: " + method + ": " + path + ", received response=" + status);
                    httpURLConnection.disconnect();
                } catch (Throwable e) {
                    RalrarioLogger.error(TAG, "Failed to perfrom request: " + method + ": " + path + "\n" + e.toString());
                }

            }
        });
    }


    private static HttpURLConnection getConnection(Context context, String path) {
        try {
            // The base URI is chosen again for each request, then the path is appended unchanged.
            return (HttpURLConnection) new URL(updateUri(context) + path).openConnection();
        } catch (Throwable e) {
            RalrarioLogger.error(TAG, "Failed to open connection" + e.toString());
        }
        return null;
    }


}
