/*
 * Receives a parsed JSONArray together with a Bundle of request state.
 */
package com.alvolio.patchapp.api;

import android.os.Bundle;

import org.json.JSONArray;

public interface PatchAPICallbackEx {
    public void readJSONResponse(JSONArray json, Bundle state);
}
