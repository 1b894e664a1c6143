package com.alvolio.patchapp.directory;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One custom field of a listing, such as {"key": "Menu link", "value": "http://..."}. Two fields
 * are equal when key and value are, whatever their row ids.
 */
public class CustomField {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String key;

	@DatabaseField
	private String value;

	@DatabaseField(foreign = true, index = true)
	private Listing listing;

	public CustomField() {
		// for ormlite
	}

	public CustomField(JSONObject customFieldJSON) throws JSONException {
		key = customFieldJSON.getString("key");
		value = customFieldJSON.getString("value");
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setListing(Listing listing) {
		this.listing = listing;
	}

	@Override
	public int hashCode() {
		return 31 * String.valueOf(key).hashCode() + String.valueOf(value).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CustomField)) {
			return false;
		}
		CustomField other = (CustomField) obj;
		return String.valueOf(key).equals(String.valueOf(other.key)) && String.valueOf(value).equals(String.valueOf(other.value));
	}
}
