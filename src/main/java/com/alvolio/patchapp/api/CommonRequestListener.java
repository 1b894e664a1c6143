package com.alvolio.patchapp.api;

import android.app.Activity;

import com.alvolio.android.library.logging.PatchLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common listener for use with PatchAPI
 * The first parameter of the constructor determines whether or not its onComplete method expects to get
 * a JSONArray as the response or a JSONObject. So for instance if the PatchRestServer endpoint returns an
 * unnamed list of elements, like so:
 *   [{"id":5,"name":"Example Cottage","address":"1 Sample Road, Exampletown 00000"}, ... ]
 * then onComplete will be called with a JSONArray, otherwise it will be called with a JSONObject, for instance:
 *   {"type" : "LineString", "coordinates" : [ [ 40.0, 100.0 ], [ 41.0, 101.0 ] ] }
 *
 * The processing of the RequestListener is done on the calling thread unless an activity reference is passed to the constructor
 * In which case all client methods are called on UI thread.
 */
public abstract class CommonRequestListener implements AsyncPatchRunner.RequestListener {

    private static final String LOG_TAG = "CommonRequestListener";

    /**
     * Picks how onComplete parses the body. Any value other than JSONARRAY, null included, takes
     * the JSONObject path.
     */
    public enum ResponseType {
        JSONOBJECT,
        JSONARRAY
    }

    private ResponseType mResponseType;
    private Activity mActivity;

    public CommonRequestListener(ResponseType responseType) {
        mResponseType = responseType;
    }

    public CommonRequestListener(ResponseType responseType, Activity activity) {
        mResponseType = responseType;
        mActivity = activity;
    }
    /**
     * These hooks do nothing by default. Subclasses override the one that matches their
     * ResponseType, plus onError.
     */
    public void onComplete(final JSONArray jsonArray) {
    }

    public void onComplete(final JSONObject jsonObject) {
    }

    public void onError(final Exception e, final Object state) {
    }

    /**
     * Parsing runs on the thread that invoked this listener. Only the hook call is posted to the
     * UI thread, and only when an activity was given. A body that does not match the chosen
     * ResponseType throws JSONException and goes to onError, so the onComplete hooks only ever see
     * parsed data.
     */
    @Override
    public void onComplete(String response, final Object state) {
        try {
            PatchLogger.d(LOG_TAG, "Response: " + response);
            if (mResponseType == ResponseType.JSONARRAY) {
                final JSONArray jsonArray = new JSONArray(response);

                if(mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onComplete(jsonArray);
                        }
                    });
                } else {
                    onComplete(jsonArray);
                }
            } else {
                final JSONObject jsonObject = new JSONObject(response);

                if(mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onComplete(jsonObject);
                        }
                    });
                } else {
                    onComplete(jsonObject);
                }
            }
        } catch (JSONException e) {
            PatchLogger.d(LOG_TAG, "JSON Error in response: " + e.getMessage());
            onCommonError(e, state);
        }
    }

    @Override
    public void onIOException(IOException e, Object state) {
        onCommonError(e, state);
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        onCommonError(e, state);
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        onCommonError(e, state);
    }

    /**
     * Every failure path funnels through here, so subclasses handle all errors in the single
     * onError. It runs on the UI thread when an activity was given.
     */
    private void onCommonError(final Exception e, final Object state) {
        if(mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onError(e, state);
                }
            });
        } else {
            onError(e, state);
        }
    }

    @Override
    public void onPatchAPIError(PatchAPIError e, Object state) {
        // The PatchAPIError becomes the cause of a plain Exception. Check getCause() in onError to
        // tell it apart from transport failures.
        onCommonError(new Exception(e), state);
    }
}
