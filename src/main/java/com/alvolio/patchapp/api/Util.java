package com.alvolio.patchapp.api;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP and JSON helpers for PatchAPI.
 */
public final class Util {

    /**
     * Encodes the bundle's values as "key=value" pairs joined by "&", each key and value
     * URL-encoded once.
     */
    public static String encodeUrl(Bundle parameters) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Sends the request and returns the response body. GET puts the parameters in the query
     * string, POST sends them as a form body. A 404 reaches the caller as FileNotFoundException,
     * other failures as IOException.
     */
    public static String openUrl(String url, String method, Bundle params) throws IOException {
        String query = encodeUrl(params);
        if (!"POST".equals(method) && query.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.close();
            }
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Returns the body as a JSONArray. An error body, {"error": message}, throws PatchAPIError;
     * any other body that is not an array throws JSONException.
     */
    public static JSONArray parseJson(String response) throws JSONException, PatchAPIError {
        String body = response == null ? "" : response.trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            if (json.has("error")) {
                throw new PatchAPIError(json.optString("error"));
            }
        }
        return new JSONArray(body);
    }
}
