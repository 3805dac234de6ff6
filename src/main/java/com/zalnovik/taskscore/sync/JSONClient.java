/*
 * Sends GET and POST requests over HTTPS and parses each response body into a JSONObject paired
 * with its status code. Both methods can attach a map as a Cookie header, and they read the body
 * only for codes below 400. Error responses get an empty object in place of their body. Any I/O or
 * parse failure becomes a SyncProtocolException after the connection is disconnected.
 */
package com.zalnovik.taskscore.sync;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalnovik.taskscore.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONClient {

    // Disable pooling only for pre-froyo
    static {
        // Runs once when the class loads, before any request, because the keep-alive setting is a
        // system property read by the HTTP stack.
        disableConnectionReuseIfNecessary();
    }

    private static void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Builds one header from the map: {a=1, b=x y} becomes "a=1; b=x+y", since URLEncoder turns
     * spaces into plus signs; pairs follow the map's iteration order.
     */
    private static void addCookies(HttpURLConnection conn, Map<String, String> cookies) {
        // add value pairs into the cookie format
        String[] values = new String[cookies.size()];
        int k = 0;
        try {
            for(Map.Entry<String, String> entry : cookies.entrySet()) {
                // URL-encode each key and value
                values[k++] = String.format(
                        Locale.US, "%s=%s",
                        URLEncoder.encode(entry.getKey(), "utf-8"),
                        URLEncoder.encode(entry.getValue(), "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {

        }
        // An empty map sets no Cookie header at all.
        if(k>0) {
            String value = TextUtils.join("; ", values);
            conn.setRequestProperty("Cookie", value);
        }
    }

    public JSONResponse get(URL url) throws SyncProtocolException {
        return get(url, null);
    }
    public JSONResponse get(URL url, Map<String, String> cookies) throws SyncProtocolException {
        HttpsURLConnection conn = null;
        int code;
        JSONObject json;
        InputStream in;
        Log.d("Tasks", "GET: " + url.toString());

        try {
            conn = (HttpsURLConnection)url.openConnection();

            // Asks for an uncompressed body so the stream can be read as plain text.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if(cookies!=null) addCookies(conn, cookies);
            conn.setDoInput(true);

            String result = "{}";
            // Codes 400 and up leave result as "{}", so callers get the status code with an empty
            // object rather than the error body, which is only logged.
            if(conn.getResponseCode()<400) {
                in = conn.getInputStream();
                result = IOUtils.toString(in);
                in.close();
            } else {
                in = conn.getErrorStream();
                // An error with no body has no error stream.
                if(in != null) {
                    Log.d("Tasks", "Error: "+IOUtils.toString(in));
                    in.close();
                }
            }

            code = conn.getResponseCode();
            // A body that is not a JSON object throws JSONException, reported below as a
            // SyncProtocolException.
            json = new JSONObject(result);
        } catch (IOException e) {
            Log.d("Tasks", "IO Problem: "+e.getMessage());
            throw new SyncProtocolException(e);
        } catch (JSONException e) {
            Log.d("Tasks", "Not JSON");
            throw new SyncProtocolException(e);
        } finally {
            // Disconnect runs on success and failure; code and json are already read, so the
            // return after it needs no open connection.
            if(conn != null) {
                conn.disconnect();
            }
        }

        return new JSONResponse(code, json);
    }

    public JSONResponse post(URL url, JSONObject data) throws SyncProtocolException {
        return post(url, data, null);
    }

    public JSONResponse post(URL url, JSONObject data, Map<String, String> cookies) throws SyncProtocolException {
        HttpsURLConnection conn = null;
        int code;
        JSONObject json;
        InputStream in;

        Log.d("Tasks", "POST: " + url.toString());

        try {
            conn = (HttpsURLConnection)url.openConnection();

            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Content-Type", "application/json");
            if(cookies!=null) addCookies(conn, cookies);

            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body is written and the writer closed, which flushes and closes the stream,
            // before getResponseCode, since asking for the code completes the request.
            OutputStream out = conn.getOutputStream();
            PrintWriter writer = new PrintWriter(out);
            writer.write(data.toString());
            writer.close();

            Log.d("Tasks", "Code:" + conn.getResponseCode());
            Log.d("Tasks", "Method:" + conn.getRequestMethod());

            String result = "{}";
            if(conn.getResponseCode()<400) {
                in = conn.getInputStream();
                result = IOUtils.toString(in);
                in.close();
            } else {
                in = conn.getErrorStream();
                // An error with no body has no error stream.
                if(in != null) {
                    Log.d("Tasks", "Error: "+IOUtils.toString(in));
                    in.close();
                }
            }

            code = conn.getResponseCode();
            json = new JSONObject(result);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Tasks", "IO Problem: "+e.getMessage());
            // The error stream is logged when the failure came with a response, to show what the
            // server sent.
            if(conn != null) {
                in = conn.getErrorStream();
                if(in != null) Log.d("Tasks", "ErrorStream: "+IOUtils.toString(in));
            }
            throw new SyncProtocolException(e);
        } catch (JSONException e) {
            Log.d("Tasks", "Not JSON");
            throw new SyncProtocolException(e);
        } finally {
            if(conn != null) conn.disconnect();
        }

        return new JSONResponse(code, json);
    }

}
