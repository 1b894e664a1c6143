/*
 * Builds publication search requests and sends them through a freshly made AsyncPatchRunner that
 * wraps a new PatchAPI. Each of the three searches fills a Bundle with string parameters, picks an
 * endpoint and passes a forwarding listener, so the caller's listener receives every outcome of
 * the request unchanged. No state is kept between calls.
 */
package com.alvolio.patchapp.util;

import android.location.Location;
import android.os.Bundle;

import com.alvolio.patchapp.api.AsyncPatchRunner;
import com.alvolio.patchapp.api.PatchAPI;
import com.alvolio.patchapp.api.PatchAPIError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Class to wrap the PublicationSearch family of API calls
 *
 */
public class PublicationSearch {

    // PUBLIC METHODS

    public void searchForPublicationsByZip(final String queryZip, final AsyncPatchRunner.RequestListener requestListener) {

        // A new runner and API object is made on each call, so one search shares nothing with
        // another.
        AsyncPatchRunner apiRunner = new AsyncPatchRunner(new PatchAPI());

        Bundle params = new Bundle();
        // The query is placed inside the scope expression as given, so a zip of 12345 is sent as
        // in_zip_code(12345).
        params.putString("scopes[]", String.format("in_zip_code(%s)", queryZip));
        params.putString("limit", String.valueOf(20));
        params.putString("level","mobile_list");

        apiRunner.request("/publications:published", params, createInternalRequestListener(requestListener));
    }

    public void searchForPublicationsByAlpha(final String queryAlpha, final AsyncPatchRunner.RequestListener requestListener) {
        AsyncPatchRunner apiRunner = new AsyncPatchRunner(new PatchAPI());

        Bundle params = new Bundle();
        // Same shape as the zip search: a query of Oak becomes by_name(Oak), with the same limit
        // of 20 and the same endpoint.
        params.putString("scopes[]", String.format("by_name(%s)", queryAlpha));
        params.putString("limit", String.valueOf(20));
        params.putString("level", "mobile_list");

        apiRunner.request("/publications:published", params, createInternalRequestListener(requestListener));
    }

    public void searchForPublicationsByLocation(final Location origin, final AsyncPatchRunner.RequestListener requestListener) {
        AsyncPatchRunner apiRunner = new AsyncPatchRunner(new PatchAPI());

        Bundle params = new Bundle();
        params.putString("lat", String.valueOf(origin.getLatitude()));
        params.putString("lng", String.valueOf(origin.getLongitude()));
        params.putString("level", "mobile_list");
        // The location search uses a different endpoint and asks for at most 8 results, where both
        // text searches ask for 20.
        params.putString("limit", String.valueOf(8));

        apiRunner.request("/publication_search", params, createInternalRequestListener(requestListener));
    }

    // PRIVATE METHODS

    /** Creates an internal listener that reroutes all calls back to the caller's listener */
    private AsyncPatchRunner.RequestListener createInternalRequestListener(final AsyncPatchRunner.RequestListener externalListener) {
        // Each callback hands the same response or exception, and the same state object, straight
        // to the caller's listener.
        return new AsyncPatchRunner.RequestListener() {
            @Override
            public void onComplete(String response, Object state) {
                externalListener.onComplete(response, state);
            }

            @Override
            public void onIOException(IOException e, Object state) {
                externalListener.onIOException(e, state);
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                externalListener.onFileNotFoundException(e, state);
            }

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                externalListener.onMalformedURLException(e, state);
            }

            @Override
            public void onPatchAPIError(PatchAPIError e, Object state) {
                externalListener.onPatchAPIError(e, state);
            }
        };
    }
}
