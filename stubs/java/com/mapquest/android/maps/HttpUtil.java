/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): posts to a URL
 * with the given headers and returns the response stream.
 */
package com.mapquest.android.maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class HttpUtil {

    static InputStream executePostAsStream(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        return conn.getInputStream();
    }
}
