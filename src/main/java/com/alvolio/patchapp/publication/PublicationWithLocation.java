/*
 * Wraps a Publication parsed from a JSON object together with its zip codes, primitive coordinates
 * and a distance from an origin. It also sorts lists of these by that distance. The constructor
 * runs Publication.fromJSON and then reads zip_codes and lat/lng on its own, so zip codes and
 * coordinates are filled even when the wrapped publication is null. isValid reports that case, and
 * the id, town and patch-id getters then return -1 or an empty string. sort computes each distance
 * inside the comparator and writes it onto the items.
 */
package com.alvolio.patchapp.publication;

import android.location.Location;

import com.alvolio.patchapp.util.DistanceCalculators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicationWithLocation {

    //
    // US zip codes for this patch
    //
    private ArrayList<String> zipCodes = new ArrayList<>();


    //
    // Publication data that is stored in a database for persistence && offline use
    //
    private Publication wrappedPub;

    //
    // Lat / Lng data in double format for distance calculations
    //
    private double latitude;
    private double longitude;

    /**
     * Written by sort or setDistanceFromOrigin; it stays 0.0 until one of them runs.
     */
    private double distanceFromOrigin;

    public static void sort(ArrayList<PublicationWithLocation> listToSort, final Location origin) {
        Collections.sort(listToSort, new Comparator<PublicationWithLocation>() {
            @Override
            public int compare(PublicationWithLocation pub1, PublicationWithLocation pub2) {
                // Distances are recomputed on every comparison, so an item is measured many times
                // in one sort; for a fixed origin each computation gives the same value, which
                // ends up stored.
                double distOriginToPatch1 = DistanceCalculators.distanceBetweenInMiles(origin.getLatitude(),
                        origin.getLongitude(),
                        pub1.getLatitude(),
                        pub1.getLongitude());
                double distOriginToPatch2 = DistanceCalculators.distanceBetweenInMiles(origin.getLatitude(),
                        origin.getLongitude(),
                        pub2.getLatitude(),
                        pub2.getLongitude());

                pub1.setDistanceFromOrigin(distOriginToPatch1);
                pub2.setDistanceFromOrigin(distOriginToPatch2);

                // Double.compare also orders a missing (NaN) distance, after every other one.
                return Double.compare(distOriginToPatch1, distOriginToPatch2);
            }
        });
    }

    /**
     * publicationJSONObject must not be null: fromJSON accepts null, but parseZipCodes and
     * parseLocation call methods on the object directly.
     */
    public PublicationWithLocation(JSONObject publicationJSONObject) {
        wrappedPub = Publication.fromJSON(publicationJSONObject);
        parseZipCodes(publicationJSONObject);
        parseLocation(publicationJSONObject);
    }

    private void parseLocation(JSONObject publicationJSONObject) {
        // NaN marks a missing or non-numeric coordinate here, since these fields are primitive
        // doubles.
        latitude = publicationJSONObject.optDouble(Publication.KEY_LATITUDE, Double.NaN);
        longitude = publicationJSONObject.optDouble(Publication.KEY_LONGITUDE, Double.NaN);
    }

    private void parseZipCodes(JSONObject publicationJSONObject) {

        // A missing or non-array zip_codes value leaves the list empty.
        JSONArray zipCodeArray = publicationJSONObject.optJSONArray("zip_codes");
        if (zipCodeArray != null) {


            for (int zipIndex = 0; zipIndex < zipCodeArray.length(); zipIndex++) {
                // A row that is not a JSON object is printed and skipped, and the loop goes on
                // with the next index.
                try {
                    JSONObject zipCodeRow = zipCodeArray.getJSONObject(zipIndex);

                    // optString returns an empty string for a missing key, so such a row adds an
                    // empty entry.
                    String zipCode = zipCodeRow.optString("zip_code");

                    if (zipCode != null) {
                        zipCodes.add(zipCode);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    public boolean isValid() {
        return wrappedPub != null;
    }


    /**
     * Returns the live list, so changes made by the caller change this object.
     */
    public ArrayList<String> getZipCodes() {
        return zipCodes;
    }

    public void setZipCodes(ArrayList<String> zipCodes) {
        this.zipCodes = zipCodes;
    }

    public void addZipCode(String zipCode) {
        this.zipCodes.add(zipCode);
    }

    public int getExternalId() {
        // -1 stands for a wrapper whose JSON could not be parsed into a publication.
        return wrappedPub != null ? wrappedPub.getExternalId() : -1;
    }

    public String getTownName() {
        return wrappedPub != null ? wrappedPub.getTownName() : "";
    }

    /**
     * The patch id is the wrapped publication's subdomain.
     */
    public String getPatchId() {
        return wrappedPub != null ? wrappedPub.getSubdomain() : "";
    }

    public Publication getPublication() {
        return wrappedPub;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistanceFromOrigin() {
        return distanceFromOrigin;
    }

    public void setDistanceFromOrigin(double distanceFromOrigin) {
        this.distanceFromOrigin = distanceFromOrigin;
    }


}
