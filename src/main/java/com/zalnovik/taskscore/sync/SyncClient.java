/*
 * Talks to the sync server for one user and client id: it reads and writes items, and it registers
 * or logs in to obtain a user id and token kept in User. Requests send the user's session
 * credentials as cookies. A 401 makes queryItems and writeItems log in again with the stored email
 * and password and retry once, while deleteItems does not retry. Status codes other than 200 and
 * 401 are thrown as SyncProtocolException carrying the code and body.
 */
package com.zalnovik.taskscore.sync;

import android.util.Log;

import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncClient {

    public static final String CLIENT_ID_ENTRY = "clientId";
    public static final String ITEMS_ENTRY = "items";
    public static final String TIMESTAMP_ENTRY = "timestamp";
    public static final String LAST_QUERY_TIME_ENTRY = "lastQueryTimestamp";
    public static final String LAST_WRITE_TIME_ENTRY = "lastWriteTimestamp";

    private final SyncEndpoint endpoint;

    private final String clientId;

    private final JSONClient jsonClient;

    private final User user;

    /**
     * The endpoint is always the production one; only the user, client id and HTTP client come
     * from the caller.
     */
    public SyncClient(User user, String clientId, JSONClient jsonClient) {
        this.clientId = clientId;
        this.endpoint = getEndpoint();
        this.jsonClient = jsonClient;
        this.user = user;
    }

    private static SyncEndpoint getEndpoint() {
        return SyncEndpoint.getProductionEndpoint();
    }

    /**
     * Unlike queryItems(), returns null on a 401 without logging in again.
     */
    public JSONObject getAllItems() throws SyncProtocolException {
        URL url = endpoint.getAllItemsURL(clientId);
        return queryItems(url);
    }

    /**
     * Null comes back when the first try and the retry both hit a 401, or when getting a new token
     * returns false.
     */
    public JSONObject queryItems() throws SyncProtocolException {
        URL url = endpoint.getQueryURL(clientId);
        JSONObject entries = queryItems(url);

        // the session is not valid - get a new token and try again
        if(entries == null && getToken(user.getEmail(), user.getPassword())) {
            entries = queryItems(url);
        }
        return entries;
    }

    /**
     * The || and && short-circuit: a 200 returns true after one post, while a 401 triggers
     * getToken, and only a successful login sends the same items and timestamp again.
     */
    public boolean writeItems(JSONArray entries, long timestamp) throws SyncProtocolException {

        URL url = endpoint.getWriteItemsURL();

        // if it fails, we need to log in again
        return postItems(url, entries, timestamp) || (getToken(user.getEmail(), user.getPassword()) && postItems(url, entries, timestamp));
    }

    /**
     * No timestamp is sent, and a 401 returns false with no new login.
     */
    public boolean deleteItems(JSONArray entries) throws SyncProtocolException {
        URL url = endpoint.getDeleteItemsURL();
        return postItems(url, entries);
    }

    public boolean register(String email, String password) throws SyncProtocolException {
        JSONObject credentials = null;

        // creates an account and stores the new user id and token
        try {
            credentials = new JSONObject().put("email", email).put("pass", password);
        } catch (JSONException e) {

        }

        // A 200 counts as success only with both userid and token present; missing either gives
        // false and leaves User unchanged.
        JSONResponse response = jsonClient.post(endpoint.register(), credentials);

        switch(response.getCode()) {
            case 200:

                if(response.getResult().isNull("userid") || response.getResult().isNull("token")) {
                    return false;
                }

                // Email and password are stored so later 401 retries can log in again.
                user.setCredentials(email, password);
                user.setUserID(response.getResult().optString("userid"));
                user.setToken(response.getResult().optString("token"));
                return true;
            default:
                String msg = String.format(Locale.US, "Response code: %d\nMessage: %s", response.getCode(), response.getResult().toString());
                Log.d("Tasks", "Strange: " + msg);
                throw new SyncProtocolException(msg);
        }

    }

    public boolean getToken(String email, String password) throws SyncProtocolException {
        JSONObject credentials = null;

        // logs in and stores the user id and token
        try {
            Log.d("Tasks", "email:"+email);
            credentials = new JSONObject().put("email", email).put("pass", password);
        } catch (JSONException e) {

        }

        // Handles the reply as register does: the same 200 checks and the same exception for any
        // other code.
        JSONResponse response = jsonClient.post(endpoint.getToken(), credentials);

        switch(response.getCode()) {
            case 200:

                if(response.getResult().isNull("userid") || response.getResult().isNull("token")) {
                    return false;
                }

                user.setCredentials(email, password);
                user.setUserID(response.getResult().optString("userid"));
                user.setToken(response.getResult().optString("token"));
                return true;
            default:
                String msg = String.format(Locale.US, "Response code: %d\nMessage: %s", response.getCode(), response.getResult().toString());
                Log.d("Tasks", "Strange: " + msg);
                throw new SyncProtocolException(msg);
        }
    }

    private JSONObject queryItems(URL url) throws SyncProtocolException {
        JSONObject entries;

        JSONResponse response = jsonClient.get(url, user.getSessionCredentials());

        // A 200 hands back the parsed body, a 401 means the session expired and yields null, and
        // anything else is thrown; error bodies reach here as "{}", so the message shows only the
        // code.
        switch(response.getCode()) {
            case 200:
                entries = response.getResult();
                break;
            case 401:
            // the session is no longer valid
                return null;
            default:
                String msg = String.format(Locale.US, "Response code: %d\nMessage: %s", response.getCode(), response.getResult().toString());
                Log.d("Tasks", "Strange: " + msg);
                throw new SyncProtocolException(msg);
        }

        return entries;
    }

    private boolean postItems(URL url, JSONArray entries) throws SyncProtocolException {
        return postItems(url, entries, -1);
    }

    /**
     * Posts {clientId, items, timestamp}; a negative timestamp, such as the −1 the two-argument
     * form passes, leaves the timestamp field out, while 0 is still sent.
     */
    private boolean postItems(URL url, JSONArray entries, long timestamp) throws SyncProtocolException {

        try {
            JSONObject data = new JSONObject();
            data.put(CLIENT_ID_ENTRY, clientId);
            data.put(ITEMS_ENTRY, entries);
            if(timestamp >= 0) data.put(TIMESTAMP_ENTRY, timestamp);

            JSONResponse response = jsonClient.post(url, data, user.getSessionCredentials());

            // Returns false only for 401, which tells writeItems to log in again.
            switch(response.getCode()) {
                case 200:
                    return true;
                case 401:
                    // the session is no longer valid
                    return false;
                default:
                    String msg = String.format(Locale.US, "Response code: %d\nMessage: %s", response.getCode(), response.getResult().toString());
                    Log.d("Tasks", "Strange: " + msg);
                    throw new SyncProtocolException(msg);
            }

        } catch (JSONException e) {
            throw new SyncProtocolException(e);
        }

    }

}
