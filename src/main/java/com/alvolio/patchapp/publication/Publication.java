/*
 * Holds one publication's identity and location as an OrmLite-persisted record keyed by its
 * external id. The record is built from a server JSON object by fromJSON. The id, town name, state
 * and subdomain keys are required, and a missing or mistyped one makes fromJSON return null.
 * Latitude and longitude are optional and are read as NaN when absent. The package-private
 * no-argument constructor lets the ORM create instances, and the rest are plain accessors.
 */
package com.alvolio.patchapp.publication;

import com.j256.ormlite.field.DatabaseField;
import com.alvolio.android.library.logging.PatchLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Publication {


    public static final String LOG_TAG = "PatchApp-Publications";


    public static final String FORECASTS_API_DATE_FORMAT = "yyyy/MM/dd";

    public static final int INVALID_TEMPERATURE = 9999;

    // JSON Keys for object creation from JSON

    public static final String KEY_SUBDOMAIN = "subdomain";
    public static final String KEY_EXTERNAL_ID = "external_id";
    public static final String KEY_TOWN_NAME = "town_name";
    public static final String KEY_STATE = "state";
    public static final String KEY_UPDATED_AT = "updated_at";
    public static final String KEY_DATE = "date";
    public static final String KEY_HIGH = "high";
    public static final String KEY_LOW = "low";
    public static final String KEY_TEMPERATURE = "temperature";
    public static final String KEY_CONDITION = "condition";
    public static final String KEY_DESCRIPTION = "weather_description";
    public static final String KEY_LONG_DESCRIPTION = "long_weather_description";

    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "lng";


    /**
     * id = true makes ExternalId the table's primary key, so two publications with the same
     * external id map to one row.
     */
    @DatabaseField(id = true)
    private int ExternalId;

    @DatabaseField
    private String TownName;

    @DatabaseField
    private String Subdomain;

    @DatabaseField
    private String State;

    /**
     * Boxed so a stored value can be null, though fromJSON stores NaN rather than null when the
     * key is absent or not numeric.
     */
    @DatabaseField
    private Double latitude;

    @DatabaseField
    private Double longitude;


    // Just for ORM
    Publication() {

    }


    public Publication(int externalId) {
        this.ExternalId = externalId;
    }

    public static Publication fromJSON(JSONObject publication) {

        Publication newPublication = null;

        // A null input skips parsing and returns null, the same result a parse failure gives.
        if (publication != null) {
            try {
                // getInt and getString throw when a key is missing or cannot be converted, which
                // jumps straight to the catch below.
                int externalId = publication.getInt(KEY_EXTERNAL_ID);

                newPublication = new Publication(externalId);

                newPublication.setTownName(publication.getString(KEY_TOWN_NAME));
                newPublication.setState(publication.getString(KEY_STATE));
                newPublication.setSubdomain(publication.getString(KEY_SUBDOMAIN));

                newPublication.setLatitude(publication.optDouble(KEY_LATITUDE));
                newPublication.setLongitude(publication.optDouble(KEY_LONGITUDE));

            } catch (JSONException e) {
                PatchLogger.e(LOG_TAG, String.format("Publication:fromJSON - JSONException '%s'", e.getLocalizedMessage()));
                // The partly filled object is discarded, so callers get null rather than a
                // publication with only some fields set.
                newPublication = null;
            }
        }

        return newPublication;
    }


    @Override
    public String toString() {
        // A null town name or subdomain prints as "null", e.g. "Id: 12 - 'null' [null]".
        return String.format("Id: %d - '%s' [%s]", this.ExternalId, this.TownName, this.Subdomain);
    }

    public int getExternalId() {
        return ExternalId;
    }

    public void setExternalId(int externalId) {
        ExternalId = externalId;
    }

    public String getTownName() {
        return TownName;
    }

    public void setTownName(String townName) {
        TownName = townName;
    }

    public String getSubdomain() {
        return Subdomain;
    }

    public void setSubdomain(String subdomain) {
        Subdomain = subdomain;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }


}
