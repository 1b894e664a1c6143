/*
 * Registers a new account by posting a form body to the API's users endpoint: name, email, the
 * password sent twice (once as its confirmation) and an email opt-in flag. Each JSON line of the
 * reply that has a non-null "id" leads to the returned user name, the first Set-Cookie header and
 * the logged-in flag being stored, just as login does. A successful signup therefore also signs
 * the user in. Failure is reported through the errorString field, not through the returned
 * integer: doCheckedInBackground fills it with the server's validation message or the no-route
 * text. after then shows the result as a toast and requests a subscription whenever the opt-in
 * flag is set.
 */
package com.alvolio.patchapp.session;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.displayable.Displayable;
import com.alvolio.patchapp.util.ExtendedAsyncTask;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSignupTask extends ExtendedAsyncTask<String, Displayable, Integer> {

    private String userName;
    private String emailAddress;
    private String password;
    private boolean subscribe;
    /**
     * Empty after a run that succeeded, otherwise the text to show; it is reset at the start of
     * each run and read by after.
     */
    private String errorString;

    public static final String LOG_TAG = "PatchApp-Session";

    public UserSignupTask(Context appContext) {
        super(appContext);
    }

    /**
     *
     * @param appContext
     * @param userName aka "Full name"
     * @param emailAddress
     * @param password
     * @param subscribe
     */
    public UserSignupTask(Context appContext, String userName, String emailAddress, String password, boolean subscribe) {
        this(appContext);
        this.userName = userName;
        this.emailAddress = emailAddress;
        this.password = password;
        this.subscribe = subscribe;
    }

    @Override
    protected Integer doCheckedInBackground(Context context, String... parms) {
        if (isCancelled()) {
            // This return happens before errorString is reset; the returned number is not read by
            // after in this class.
            return 0;
        }

        HttpURLConnection connection = null;
        String apiRequestURL = String.format("%s/users?level=new", SettingsManager.getPatchAPIServer());
        // subscribe is sent as the literal true or false, for example email_opt_in=true; the other
        // values are URL-encoded.
        String data = String.format("email=%s&password=%s&password_confirmation=%s&name=%s&email_opt_in=%s",
                URLEncoder.encode(emailAddress),
                URLEncoder.encode(password),
                URLEncoder.encode(password), // assume the user provided password equals the confirmation password
                URLEncoder.encode(userName),
                String.valueOf(subscribe));

        // Cleared before the request so that after sees an empty string unless this run recorded
        // an error.
        errorString = "";

        try {
            URL apiRequest = new URL(apiRequestURL);
            connection = (HttpURLConnection) apiRequest.openConnection();
            connection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream())
            );

            // Every line of the body is parsed as its own JSON object. The first line without an
            // id reports failure and returns 1, while each line with an id repeats the name,
            // cookie and login steps.
            while (true) {
                String inputLine = in.readLine();
                if (inputLine == null) break;
                JSONObject sessionResponse = new JSONObject(inputLine);
                // isNull is true both when "id" is absent and when it holds JSON null.
                if(sessionResponse.isNull("id")) {
                    errorString = context.getString(R.string.no_route_to_server);
                    context.sendBroadcast(new Intent("PATCHAPP_USER_LOGIN_FAILED"));
                    return 1;
                }

                // This local shadows the userName field, so the name stored is the one the server
                // returns, not the one typed in.
                String userName = sessionResponse.optString("name");
                SessionManager.setUserName(userName);

                // Same header scan as login: it starts at 1, past the status line, and stops at
                // the first null key or the first Set-Cookie header.
                for (int i = 1; true; i++) {
                    String headerKey = connection.getHeaderFieldKey(i);
                    if (headerKey == null)
                        break;
                    if (headerKey.toLowerCase().equals("set-cookie")) {
                        String cookie = connection.getHeaderField(i);
                        SessionManager.setCookie(cookie);
                        SettingsManager.saveUserCredentials(context, cookie, userName);
                        break;
                    }
                }

                SessionManager.setLoggedIn(context, true);
            }

            // 0 is returned for success and for most failures alike; errorString carries the
            // outcome.
            return 0;
        } catch (MalformedURLException mue) {
            PatchLogger.e(LOG_TAG, String.format("UserSignupTask - MalformedURLException '%s'", mue.getLocalizedMessage()));
            return 0;
        } catch (IOException ioe) {
            // On a non-2xx status the body is only available from getErrorStream, not
            // getInputStream. Any failure is reported; a 422 replaces the message with the
            // server's own.
            errorString = context.getString(R.string.no_route_to_server);
            try {
                // If the status cannot be read, the no-route message set above is what after
                // shows.
                PatchLogger.e(LOG_TAG, String.format("UserSignupTask - IOException '%s' Code: %d Message: %s", ioe.getLocalizedMessage(), connection.getResponseCode(), connection.getResponseMessage()));
                // 422 Unprocessable Entity carries the validation errors
                if(connection.getResponseCode() == 422) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getErrorStream())
                    );

                    while (true) {
                        String inputLine = in.readLine();
                        if (inputLine == null) break;
                        JSONObject signupErrorResponse = new JSONObject(inputLine);
                        // Example: the line {"errors":{"email":["has already been taken"]}} yields
                        // the first name, email. optString renders its array as ["has already been
                        // taken"], and the two replaceAll calls strip the leading [" and trailing
                        // "] to leave has already been taken.
                        JSONObject errors = signupErrorResponse.optJSONObject("errors");

                        // Ugly code to remove the square brackets and double-quotes from the beginning and end of the
                        // error messages sent back by the API.
                        String errorMessage = errors.optString(errors.names().getString(0));
                        errorMessage = errorMessage.replaceAll("^\\[\"", "");
                        errorMessage = errorMessage.replaceAll("\"]$", "");
                        // A later line overwrites the message, so the text from the last line is
                        // shown.
                        errorString = errorMessage;
                    }
                }
            } catch (JSONException je) {
                // A body that fails to parse leaves the no-route message in errorString.
                je.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JSONException je) {
            PatchLogger.e(LOG_TAG, String.format("UserSignupTask - JSONException '%s'", je.getLocalizedMessage()));
            return 0;
        } catch (Exception ex) {
            PatchLogger.e(LOG_TAG, String.format("UserSignupTask - Exception '%s'", ex.getLocalizedMessage()));
            return 0;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Reached only from the IOException branch, since every other path returns earlier.
        return 0;
    }

    @Override
    protected void after(Context context, Integer result) {
        Toast toast;
        String message;

        // A non-empty errorString means the signup failed: the server's validation message, or
        // no_route_to_server.
        if(errorString.length() == 0) {
            message = context.getString(R.string.signup_successful);
        } else {
            message = errorString;
        }

        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        // The subscription request is made whenever opt-in was chosen, whatever the signup
        // outcome.
        if(subscribe) {
            SessionManager.subscribe(context, emailAddress);
        }
    }

    @Override
    protected void handleError(Context context, Exception ex) {
    }

    @Override
    protected void onCancelled() {
    }
}
