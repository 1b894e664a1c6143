/*
 * Subscribes an email address to the server's weekly newsletter in two requests and reports the
 * outcome with a toast. doCheckedInBackground reads the mailing lists, finds the one whose short
 * name is "Weekly Newsletter" and passes its external id to subscribeToNewsletter, which posts the
 * address to the current publication's subscriptions. Both steps and after share errorString: it
 * starts as the no-route message, becomes empty only when the post succeeds, or takes the server's
 * first validation error. after shows either the success string or that text.
 */
package com.alvolio.patchapp.session;

import android.content.Context;
import android.util.Log;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailSubscribeTask 
		extends ExtendedAsyncTask<String, Displayable, Integer> {
	public static final String LOG_TAG = "PatchApp-Session";

	private String errorString;
	/**
	 * Set only by the two-argument constructor; subscribeToNewsletter form-encodes it into the
	 * POST body.
	 */
	private String emailAddress;
	
	public EmailSubscribeTask(Context context) {
		super(context);
	}

	public EmailSubscribeTask(Context context, String emailAddress){
		this(context);
		this.emailAddress = emailAddress;
	}
	
	@Override
	protected Integer doCheckedInBackground(Context context, String... params) {
		if (isCancelled()){
			return 0;
		}

		/*
		 * Step 1: We need to get a list of mailing lists
		 */
		String apiRequestURL = String.format("%s/mailing_lists", 
				SettingsManager.getPatchAPIServer());

		HttpURLConnection urlConnection = null;
		// The failure message stays unless the subscription is posted.
		errorString = context.getString(R.string.no_route_to_server);
		try {
			Integer weeklyNelesletterId = null;
			URL apiRequest = new URL(apiRequestURL);
			urlConnection = (HttpURLConnection) apiRequest.openConnection();

			BufferedReader in = new BufferedReader(
					new InputStreamReader(urlConnection.getInputStream()));
			String line;

			// Each line of the body is parsed as its own JSON array of mailing lists.
			while ((line = in.readLine()) != null) {
				JSONArray sessionResponse = new JSONArray(line);
				
				for(int i=0; i<sessionResponse.length(); i++){
					JSONObject mailingList = sessionResponse.getJSONObject(i);
					// A list without short_name throws JSONException, which is logged and skips
					// the subscribe step. The break leaves only the inner loop, so a match on a
					// later line replaces one found on an earlier line.
					if(mailingList.getString("short_name").equals("Weekly Newsletter")){
						weeklyNelesletterId = mailingList.getInt("external_id");
						break;
					}
				}
			}

			// With no matching list the method falls through to return 0, and errorString keeps
			// the no-route message.
			if(weeklyNelesletterId != null){
				return subscribeToNewsletter(weeklyNelesletterId);
			}
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, String.format(
					"EmailSubscribeTask - MalformedURLException '%s'",
					e.getLocalizedMessage()));
		} catch (IOException e) {
			Log.e(LOG_TAG, String.format(
					"EmailSubscribeTask - IOException '%s'",
					e.getLocalizedMessage()));
		} catch (JSONException e) {
			Log.e(LOG_TAG, String.format(
					"EmailSubscribeTask - JSONException '%s'",
					e.getLocalizedMessage()));
		} catch (Exception e){
			Log.e(LOG_TAG, String.format(
					"EmailSubscribeTask - Exception '%s'",
					e.getLocalizedMessage()));
		}finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return 0;
	}
	
	protected Integer subscribeToNewsletter(Integer newsletterId){
		if (isCancelled()){
			return 0;
		}

		/*
		 * Step 2: We need to subscribe the email address to the newsletter
		 */
		String apiRequestURL = String.format("%s/publications/%s/subscriptions", 
				SettingsManager.getPatchAPIServer(), 
				SettingsManager.getCurrentPublication().getSubdomain());
		
		// The address is form-encoded, so characters such as + and @ become %2B and %40, and the
		// list id is written as a decimal number.
		String data = String.format("email=%s&mailing_list_id=%d",
				URLEncoder.encode(emailAddress), 
				newsletterId);

		HttpURLConnection urlConnection = null;
		try {
			// Setup our POST data
			URL apiRequest = new URL(apiRequestURL);
			urlConnection = (HttpURLConnection) apiRequest.openConnection();
			// Enabling output makes HttpURLConnection send the form data as a POST body.
			urlConnection.setDoOutput(true);
			OutputStreamWriter wr= new OutputStreamWriter(
					urlConnection.getOutputStream());
			wr.write(data);
			wr.flush();

			BufferedReader in = 
					new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            
            // The reply body is read and ignored; getting past it without an IOException means the
            // server returned a non-error status.
            while((line = in.readLine()) != null) {
            }
			errorString = "";
			
		} catch (MalformedURLException e) {
			PatchLogger.e(LOG_TAG, String.format(
					"EmailSubscribeTask - MalformedURLException '%s'",
					e.getLocalizedMessage()));
		} catch (IOException e) {
			PatchLogger.e(LOG_TAG, String.format(
					"EmailSubscribeTask - IOException '%s'",
					e.getLocalizedMessage()));

			try{
				PatchLogger.e(LOG_TAG, String.format(
						"UserSignupTask - IOException '%s'" +
								" Code: %d Message: %s",
								e.getLocalizedMessage(),
								urlConnection.getResponseCode(),
								urlConnection.getResponseMessage()));

				// For status 422 the error body is parsed: with {"errors":{"email":["is taken"]}}
				// the first key's value prints as ["is taken"], and the two replaceAll calls strip
				// the leading [" and trailing "] to leave is taken. Each line overwrites
				// errorString, so the last line wins; a reply without an errors object ends in the
				// generic catch and keeps the no-route message.
				if(urlConnection.getResponseCode() == 422){
					BufferedReader in = new BufferedReader(
							new InputStreamReader(urlConnection.getErrorStream()));
					String line;
					while ((line = in.readLine()) != null) {
						JSONObject errorResponse = new JSONObject(line);
						JSONObject error = errorResponse.optJSONObject("errors");
						String firstError = error.optString(error.names().getString(0));
						firstError = firstError.replaceAll("^\\[\"", "");
						firstError = firstError.replaceAll("\"]$", "");
						errorString = firstError;
					}
				}
			}catch(JSONException ex){
				PatchLogger.e(LOG_TAG, String.format(
						"EmailSubscribeTask - JSONException '%s'",
						ex.getLocalizedMessage()));
			}catch(Exception ex){
				PatchLogger.e(LOG_TAG, String.format(
						"EmailSubscribeTask - Exception '%s'",
						ex.getLocalizedMessage()));
			}
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return 0;
	}

	@Override
	protected void after(Context context, Integer result) {
		String message;
		
		// errorString is emptied only after a successful post, so an empty value selects the
		// success text.
		if(errorString.length() == 0){
			message = context.getString(R.string.subscription_successful);
		}else{
			message = errorString;
		}
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
		
	}

	@Override
	protected void handleError(Context context, Exception error) {
	}

	@Override
	protected void onCancelled() {
	}

}
