package com.alvolio.patchapp.util;

import android.content.Context;
import android.content.Intent;

import com.alvolio.patchapp.R;

/**
 * Opens an email chooser addressed to the feedback mailbox.
 */
public class Feedback {

	public static final String FEEDBACK_ADDRESS = "feedback@alvolio.com";

	public static void sendFeedback(Context context) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_ADDRESS });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback));
		emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.feedback_text));

		AnalyticsManager analyticsManager = new AnalyticsManager();
		analyticsManager.startTracking(context);
		analyticsManager.reportStartedLeavingFeedback();
		analyticsManager.stopTracking();

		context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.feedback_send_button)));
	}
}
