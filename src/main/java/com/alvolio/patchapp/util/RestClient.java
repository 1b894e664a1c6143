/*
 * Sends one HTTP request built from the collected name/value pairs and keeps its status code and
 * body text for the caller to read afterwards. Callers add parameters with AddParam, call Execute,
 * then read getResponseCode and getResponse. Before Execute finishes, these getters return 0 and
 * null.
 */
package com.alvolio.patchapp.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * A single REST request through Apache HttpClient: parameters go in the query string for GET and
 * in a form body for POST.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	/**
	 * Used as both the connect timeout and the read timeout: 20 * 1000 = 20,000 ms, so a stalled
	 * server makes Execute throw instead of hanging.
	 */
	private static final int TIMEOUT_MS = 20 * 1000;

	private final String url;
	/**
	 * When true, Execute also sets the socket buffer size from SettingsManager.
	 */
	private final boolean lte;
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();
	private int responseCode;
	private String response;

	public RestClient(String url, boolean lte) {
		this.url = url;
		this.lte = lte;
	}

	public void AddParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void Execute(RequestMethod method) throws Exception {
		HttpUriRequest request;
		if (method == RequestMethod.POST) {
			HttpPost post = new HttpPost(url);
			// Form-encodes every pair as UTF-8 into the body; the URL is sent unchanged.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = post;
		} else {
			String query = URLEncodedUtils.format(params, "UTF-8");
			// Joins with & when the URL already has a query. For example, "/x?a=1" with pair b=2
			// gives "/x?a=1&b=2". With no pairs the URL is used as given.
			request = new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MS);
		if (lte) {
			HttpConnectionParams.setSocketBufferSize(httpParams, SettingsManager.getLTEHttpBufferSize());
		}
		// A new client is built on each call, so no connection or cookie state carries over
		// between Execute calls.
		HttpResponse httpResponse = new DefaultHttpClient(httpParams).execute(request);
		responseCode = httpResponse.getStatusLine().getStatusCode();
		HttpEntity entity = httpResponse.getEntity();
		// With no entity, response keeps whatever value it held before.
		if (entity != null) {
			response = EntityUtils.toString(entity, "UTF-8");
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}
}
