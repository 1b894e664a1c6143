/*
 * Receives the JSONArray parsed from a successful API response.
 */
package com.alvolio.patchapp.api;

import org.json.JSONArray;

public interface PatchAPICallback {
    public void readJSONResponse(JSONArray json);
}
