/*
 * Signs a user in by posting the email and password as a form body to the API's sessions endpoint,
 * then turns the outcome into one of the SessionManager login codes. If the JSON reply holds a
 * "success" object, the user name, the first Set-Cookie header and the logged-in flag are stored
 * through SessionManager and SettingsManager. If that object is missing, or the server answers
 * HTTP 403, the task broadcasts PATCHAPP_USER_LOGIN_FAILED instead. The code that
 * doCheckedInBackground returns is what after maps to a short toast message.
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

public class UserLoginTask extends ExtendedAsyncTask<String, Displayable, Integer> {
    /**
     * Set only by the three-argument constructor; the one-argument form leaves both credentials
     * null.
     */
    private String emailAddress;

    private String password;

    public static final String LOG_TAG = "PatchApp-Session";

    // Result codes: 0 = success, 1 = failure, 2 = no route to server, 3 = cancelled

    public UserLoginTask(Context appContext) {
        super(appContext);
    }

    public UserLoginTask(Context appContext, String emailAddress, String password) {
        this(appContext);
        this.emailAddress = emailAddress;
        this.password = password;
    }

    @Override
    protected Integer doCheckedInBackground(Context context, String... parms) {
        // Cancellation is checked only here, before any network work, so a cancel after this point
        // does not stop the request.
        if(isCancelled()) {
            return SessionManager.LOGIN_CANCELLED;
        }

        HttpURLConnection connection = null;
        String apiRequestURL = String.format("%s/sessions", SettingsManager.getPatchAPIServer());
        // Both values are URL-encoded so that characters like & or = cannot split the form fields;
        // a password a&b is sent as a%26b.
        String data = String.format("login=%s&password=%s", URLEncoder.encode(emailAddress), URLEncoder.encode(password));

        try {
            URL apiRequest = new URL(apiRequestURL);
            connection = (HttpURLConnection)apiRequest.openConnection();
            // Enabling output gives the request a body, which makes HttpURLConnection send it as a
            // POST.
            connection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(data);
            wr.flush();
            // For an error status such as 403, getInputStream throws IOException, so refused
            // logins are sorted out in the IOException branch below.
            BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream())
            );

            // Only the first line of the body is parsed, so the whole JSON reply has to arrive on
            // one line.
            String inputLine = in.readLine();
            if(inputLine != null) {
                JSONObject sessionResponse = new JSONObject(inputLine);
                // A successful login answers with {"success": {..., "name": ...}}
                JSONObject successResponse = sessionResponse.optJSONObject("success");
                if(successResponse == null) {
                    context.sendBroadcast(new Intent("PATCHAPP_USER_LOGIN_FAILED"));
                    return SessionManager.LOGIN_FAILED;
                }

                String userName = successResponse.optString("name");
                SessionManager.setUserName(userName);

                // Index 0 holds the status line, whose key is null, so the scan starts at 1 and
                // the first null key after that ends it. Header names are compared in lower case,
                // and only the first Set-Cookie is kept. If there is none, the user is still
                // marked logged in below, with no cookie stored.
                for(int i = 1; true; i++) {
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
            } else {
                // An empty body is treated as a server fault, not as a refused login.
                return SessionManager.LOGIN_SERVER_ERROR;
            }

            SessionManager.setLoggedIn(context, true);

            return SessionManager.LOGIN_SUCCESSFUL;
        } catch (MalformedURLException mue) {
            PatchLogger.e(LOG_TAG, String.format("UserLoginTask - MalformedURLException '%s'", mue.getLocalizedMessage()));
            return SessionManager.LOGIN_SERVER_ERROR;
        } catch(IOException ioe) {
            int responseCode;

            try {
                // The status is read after the stream has failed: 403 means the credentials were
                // refused, while any other status, or a failure reading it, counts as a server
                // error.
                responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    context.sendBroadcast(new Intent("PATCHAPP_USER_LOGIN_FAILED"));
                    return SessionManager.LOGIN_FAILED;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return SessionManager.LOGIN_SERVER_ERROR;
        } catch (JSONException je) {
            PatchLogger.e(LOG_TAG, String.format("UserLoginTask - JSONException '%s'", je.getLocalizedMessage()));
            return SessionManager.LOGIN_SERVER_ERROR;
        } catch(Exception ex) {
            PatchLogger.e(LOG_TAG, String.format("UserLoginTask - Exception '%s'", ex.getLocalizedMessage()));
            return SessionManager.LOGIN_SERVER_ERROR;
        } finally {
            // Runs on every exit, including the returns inside the try block.
            if(connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void after(Context context, Integer result) {
        Toast toast;
        // Fallback text for a result that matches none of the four codes; a result of 7 shows
        // "Login result code 7".
        String message = String.format("Login result code %d", result);

        switch(result) {
            case SessionManager.LOGIN_SUCCESSFUL:
                message = context.getString(R.string.login_successful);
                break;
            case SessionManager.LOGIN_FAILED:
                message = context.getString(R.string.login_failed);
                break;
            case SessionManager.LOGIN_SERVER_ERROR:
                message = context.getString(R.string.no_route_to_server);
                break;
            case SessionManager.LOGIN_CANCELLED:
                message = context.getString(R.string.login_cancelled);
                break;
            default:
                break; // keep message as generic message above
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void handleError(Context context, Exception ex) {
    }

    @Override
    protected void onCancelled() {
    }
}
