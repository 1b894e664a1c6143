package com.alvolio.patchapp.util;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.alvolio.android.library.logging.PatchLogger;

/**
 * Facebook dialog listener whose error and cancel callbacks only log; subclasses give onComplete.
 */
public abstract class BaseFacebookDialogListener implements Facebook.DialogListener {

	private static final String LOG_TAG = "PatchApp-Facebook";

	public void onFacebookError(FacebookError e) {
		PatchLogger.e(LOG_TAG, "Facebook error: " + e.getMessage());
	}

	public void onError(DialogError e) {
		PatchLogger.e(LOG_TAG, "Facebook dialog error: " + e.getMessage());
	}

	public void onCancel() {
		PatchLogger.d(LOG_TAG, "Facebook dialog cancelled");
	}
}
