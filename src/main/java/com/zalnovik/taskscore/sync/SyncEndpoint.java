/*
 * Builds the sync and auth URLs for one server from a scheme, host and port. Item paths carry the
 * API version and, for queries, the client id, both URL-encoded before being formatted into the
 * path; auth paths are fixed.
 */
package com.zalnovik.taskscore.sync;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class SyncEndpoint {

    /**
     * Filled into the first %s of the item paths, giving paths such as /tasks/v0/write.
     */
    private static final String VERSION = "0";

    // endpoints
    private static final String GET_ALL_LOG_ITEMS = "/tasks/v%s/all/%s";
    private static final String QUERY_LOG_ITEMS = "/tasks/v%s/query/%s";

    private static final String WRITE_LOG_ITEMS = "/tasks/v%s/write";
    private static final String DELETE_LOG_ITEMS = "/tasks/v%s/delete";

    private static final String REGISTER = "/auth/register/";

    private static final String CHANGE_EMAIL = "/auth/change/email/";
    private static final String CHANGE_PASSWORD = "/auth/change/password/";

    private static final String GET_TOKEN = "/auth/token/";

    private final String proto;
    private final String host;
    private final int port;

    private final String version;

    public static SyncEndpoint getEmulatorHostEndpoint() {
        return new SyncEndpoint(false, "10.0.2.2", 3000);
    }

    /**
     * A build fingerprint containing "generic" is taken as an emulator, which reaches the host
     * machine through its own special address; other devices use a fixed LAN address.
     */
    public static SyncEndpoint getLocalHostEndpoint() {

        if (Build.FINGERPRINT.contains("generic")) {
            return SyncEndpoint.getEmulatorHostEndpoint();
        } else {
            return new SyncEndpoint(false, "192.168.1.101", 3000);
        }

    }

    public static SyncEndpoint getProductionEndpoint() {
        return new SyncEndpoint(true, "sync.example", 443);
    }

    /**
     * The port is always passed explicitly, so it is part of each URL even when it is the scheme's
     * default.
     */
    public SyncEndpoint(boolean https, String host, int port) {
        this.proto = https ? "https" : "http";
        this.host = host;
        this.port = port;
        this.version = VERSION;
    }

    public URL getWriteItemsURL() {
        return buildURL(WRITE_LOG_ITEMS, version);
    }

    public URL getDeleteItemsURL() {
        return buildURL(DELETE_LOG_ITEMS, version);
    }

    public URL getQueryURL(String clientId) {
        return buildURL(QUERY_LOG_ITEMS, version, clientId);
    }

    public URL getAllItemsURL(String clientId) {
        return buildURL(GET_ALL_LOG_ITEMS, version, clientId);
    }

    public URL register() {
        return buildURL(REGISTER);
    }

    public URL changeEmail() {
        return buildURL(CHANGE_EMAIL);
    }

    public URL changePassword() {
        return buildURL(CHANGE_PASSWORD);
    }

    public URL getToken() {
        return buildURL(GET_TOKEN);
    }

    /**
     * Encodes each parameter and then formats the path: getQueryURL with client id "a b" gives
     * /tasks/v0/query/a+b. On a malformed URL the result is null.
     */
    private URL buildURL(String format, Object... params) {
        String path;

        Object[] encodedParams = new Object[params.length];
        try {
            // just in case there is some weird characters that are not going to be parsed by URL
            for (int i = 0; i < params.length; i++) {
                encodedParams[i] = URLEncoder.encode(params[i].toString(), "utf-8");
            }
        } catch (UnsupportedEncodingException e) {}

        // Locale.US keeps the formatting independent of the device's locale.
        path = String.format(Locale.US, format, encodedParams);

        URL url = null;
        try {
            url = new URL(proto, host, port, path);
        } catch (MalformedURLException e) {

        }
        return url;
    }

}
