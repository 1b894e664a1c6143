/*
 * Builds a reverse-geocoding query from a location's latitude and longitude, sends it as an HTTP
 * GET and returns the response body as one string. Lines are joined with no separators between
 * them. On a malformed URL or an I/O error the stack trace is printed and whatever was read so far
 * is returned, which can be the empty string.
 */
package com.alvolio.patchapp.requests;

import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Formatter;
import java.util.Locale;

public class ReverseMapquestRequest {
    
    /**
     * Placeholders are filled in order: API key, latitude, longitude.
     */
    private static final String URL = "http://www.mapquestapi.com/geocoding/v1/reverse?key=%s&json={location:{latLng:{lat:%f,lng:%f}}}";
    private static final String MAPQUEST_API_KEY = "YOUR_MAPQUEST_API_KEY";
               
    public String getZip(Location loc) {
        Formatter formatter = new Formatter(Locale.US);
        // %f gives six decimals with a dot in any locale, so latitude 40.7128 becomes 40.712800 in
        // the query.
        formatter.format(URL, MAPQUEST_API_KEY, loc.getLatitude(), loc.getLongitude());
        
        HttpURLConnection urlConnection = null;
        StringBuilder total = new StringBuilder();
        try {
            URL url = new URL(formatter.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                total.append(line);
            }
        }
        catch(MalformedURLException ex) {
            ex.printStackTrace();
        } 
        catch (IOException ex) {
            ex.printStackTrace();
        } 
        finally {
            // Stays null if building the URL or opening the connection threw, so there is nothing
            // to disconnect.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return total.toString();
    }

}
