/*
 * Callback pair reporting a category request's JSON array or failure.
 */
package com.alvolio.patchapp.directory;

import org.json.JSONArray;

public interface CategoryListener {
	void onComplete(JSONArray json);
	void onError();
}
