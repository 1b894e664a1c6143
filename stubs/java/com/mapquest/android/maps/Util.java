/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): reads a stream
 * into a String.
 */
package com.mapquest.android.maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

class Util {

    static String convertStreamToString(InputStream is) throws IOException {
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";
        is.close();
        return text;
    }
}
