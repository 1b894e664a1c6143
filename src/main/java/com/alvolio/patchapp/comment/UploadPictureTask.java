/*
 * Uploads one bitmap with its caption as a multipart/form-data POST to a listing's photos endpoint
 * in the background, authenticated by the session cookie. doCheckedInBackground returns a code: 0
 * if cancelled before starting, 1 on success, SessionManager.USER_NOT_LOGGED without a cookie, and
 * -1 on any other failure. after() turns that code into a toast and, on success, schedules a media
 * list sync for the listing. The hooks also forward to the context when it implements
 * ExtendedAsyncListener.
 */
package com.alvolio.patchapp.comment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.android.Util;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.services.MediaListSyncService;
import com.alvolio.patchapp.session.SessionManager;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.ExtendedAsyncListener;
import com.alvolio.patchapp.util.ExtendedAsyncTask;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AsyncTask to upload photos to the server.
 */

public class UploadPictureTask extends ExtendedAsyncTask<String,Void,Integer> {
    /** Tag for log messages. */
    public static final String LOG_TAG = "PatchApp-PhotoUpload";
    /**
     * The same value goes in the Content-Type header and in every delimiter writePostBody emits.
     * It must not appear inside the caption or the image bytes.
     */
    private static final String BOUNDARY = "0xKhTmLbOuNdArY";
    private static final String URL_FORMAT = "%s/%s/%d/photos";

    private int displayableId;

    private String caption;
    private Bitmap bitmap;

    public UploadPictureTask(Context context, int displayableId, String displayableType,
            String caption, Bitmap bitmap) {
        super(context);
        if (bitmap != null) {
            this.bitmap = bitmap;
            this.caption = caption;
            if (TextUtils.isEmpty(caption)) {
                // TODO do we need a default caption?
            }
            this.displayableId = displayableId;
        }
    }

    @Override
    protected Integer doCheckedInBackground(Context unused, String... arg) {
        if (isCancelled()) {
            return 0;
        }

        HttpURLConnection urlConnection = null;
        try {
            // A lack of connectivity is raised as an IOException, so the shared catch below logs
            // it and the task returns -1.
            if (!ConnectivityHelper.checkInternetConnection(unused)) {
                throw new IOException("Not connected to internet");
            } else {
                String cookie = SessionManager.getCookie();
                // No request is made without a non-empty cookie; the not-logged code is returned
                // instead.
                if (cookie != null && cookie.length() > 0) {
                    String urlStr = createURL();
                    URL url = new URL(urlStr);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Enabling output makes HttpURLConnection send the request as POST.
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    urlConnection.setRequestProperty("Cookie", cookie);
                    urlConnection.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", BOUNDARY));

                    // Headers must be set before this call, because getOutputStream opens the
                    // connection.
                    OutputStream out = urlConnection.getOutputStream();

                    // Write POST body
                    writePostBody(out);

                    String errorResponse;
                    try {
                        // Reading the body waits for the server's reply; its content is discarded,
                        // and a read that completes counts as success.
                        Util.read(urlConnection.getInputStream());
                        return 1;
                    } catch (FileNotFoundException e) {
                        errorResponse = Util.read(urlConnection.getErrorStream());
                        PatchLogger.e(LOG_TAG, String.format("Response received: %s .\n End.", errorResponse));
                    }
                } else {
                    return SessionManager.USER_NOT_LOGGED;
                }
            }
        } catch (Exception e) {
            PatchLogger.e(LOG_TAG, String.format("UploadPictureTask - Exception '%s'", e.getLocalizedMessage(), e));
            e.printStackTrace();
        } finally {
            // Runs on every path once a connection exists, including the successful return of 1.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return -1;
    }

    @Override
    protected void before(Context context) {
        if (context instanceof ExtendedAsyncListener) {
            ((ExtendedAsyncListener) context).before();
        }
    }

    @Override
    protected void after(Context context, Integer uploadResult) {
        String message;

        String.format("Upload result code %d", uploadResult);

        // SessionManager.USER_NOT_LOGGED must be a constant distinct from 0 and 1 for these cases
        // to compile. Every other code, including -1, shows the no-route message.
        switch (uploadResult) {
        case 0:
            message = context.getString(R.string.cancelled);
            break;
        case 1:
            message = context.getString(R.string.upload_completed);
            scheduleMediaListSync(context);
            break;
        case SessionManager.USER_NOT_LOGGED:
            message = context.getString(R.string.user_not_logged);
            break;
        default:
            message = context.getString(R.string.no_route_to_server);
        }

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();

        if (context instanceof ExtendedAsyncListener) {
            ((ExtendedAsyncListener) context).after(uploadResult);
        }
    }

    /**
     * Asks MediaListSyncService to run a single-listing media sync 60,000 ms (one minute) from
     * now, passing this listing's id in the extras Bundle.
     */
    private void scheduleMediaListSync(Context context) {

        PatchLogger.d(LOG_TAG, "scheduling a media list sync");

        Bundle bundle = new Bundle();
        bundle.putInt("com.alvolio.patchapp.extras.SINGLELISTINGID", displayableId);
        MediaListSyncService.scheduleMe(context,
                "com.alvolio.intent.action.MEDIALIST_SYNC_SINGLELISTING",
                bundle, 60 * 1000L); // 1 minute

    }
    @Override
    protected void onCancelled() {

    }

    @Override
    protected void handleError(Context context, Exception e) {
        if (context instanceof ExtendedAsyncListener) {
            ((ExtendedAsyncListener) context).handleError(e);
        }
    }

    private String createURL() {
        // For example, server S and id 42 give "S/listings/42/photos".
        String url = String.format(URL_FORMAT, SettingsManager.getPatchAPIServer(), "listings", displayableId);
        return url;
    }

    /**
     * Writes the caption part, then the media part holding the bitmap. Each part opens with "--" +
     * BOUNDARY and CRLF, and its headers end with a blank line; "--" + BOUNDARY + "--" closes the
     * body.
     */
    private boolean writePostBody(OutputStream out) throws IOException {
        out.write("--".getBytes());
        out.write(BOUNDARY.getBytes());
        out.write("\r\n".getBytes());
        out.write("Content-Disposition: form-data; name=\"caption\"\r\n\r\n".getBytes());
        out.write(caption.getBytes());
        out.write("\r\n--".getBytes());
        out.write(BOUNDARY.getBytes());
        out.write("\r\n".getBytes());
        out.write("Content-Disposition: form-data; name=\"media\"; filename=\"image.jpg\"\r\n".getBytes());
        out.write("Content-Type: image/jpeg\r\n\r\n".getBytes());
        // The JPEG is compressed at quality 60 straight into the connection stream, between the
        // media part headers and the closing delimiter.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        out.write("\r\n--".getBytes());
        out.write(BOUNDARY.getBytes());
        out.write("--\r\n".getBytes());

        // Flushing pushes the whole body out before the response is read.
        out.flush();

        return true;
    }
}
