/*
 * Default RequestListener that logs failures and turns a successful response into a JSONArray for
 * an optional PatchAPICallback. Each error callback only logs the message and prints the stack
 * trace, so subclasses override them to react. onComplete parses the response with Util.parseJson.
 * A JSON parse failure is wrapped in a PatchAPIError and, like a PatchAPIError thrown by the
 * parser, routed through onPatchAPIError, so an override of that method also sees bad responses.
 */
package com.alvolio.patchapp.api;

import com.alvolio.android.library.logging.PatchLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base listener for use with PatchAPI
 *
 * Override onComplete to handle the response or use the balk BaseResponseListener
 * constructor that contains a single method to override - readJSONResponse
 *
 *
 */
public class BaseRequestListener implements AsyncPatchRunner.RequestListener {

    private static final String LOG_TAG="BaseRequestListener";

    /**
     * Optional; when null, onComplete still parses and logs the response but delivers it nowhere.
     */
    PatchAPICallback mCallback=null;

    public BaseRequestListener () {
    }

    public BaseRequestListener(PatchAPICallback callback) {
        mCallback=callback;
    }


    @Override
    public void onPatchAPIError(PatchAPIError e, Object state) {
        PatchLogger.e(LOG_TAG, e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        PatchLogger.e(LOG_TAG, e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onIOException(IOException e, Object state) {
        PatchLogger.e(LOG_TAG, e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        PatchLogger.e(LOG_TAG, e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onComplete(String response, Object state) {

        try {
            PatchLogger.d(LOG_TAG, "Response: " + response);
            JSONArray json = Util.parseJson(response);
            if (mCallback != null) {
                mCallback.readJSONResponse(json);
            }
        } catch (JSONException e) {
            PatchLogger.d(LOG_TAG, "JSON Error in response: " + e.getMessage());
            // Only the JSONException's message is passed into the new PatchAPIError.
            onPatchAPIError(new PatchAPIError(e.getMessage()), state);
        } catch (PatchAPIError e) {
            PatchLogger.d(LOG_TAG, "PatchAPI Error: " + e.getMessage());
            onPatchAPIError(e, state);
        }
    }
}
