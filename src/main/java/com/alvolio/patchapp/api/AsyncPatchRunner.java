/*
 * Runs PatchAPI requests off the calling thread and reports each outcome to a RequestListener.
 * Every overload funnels into the five-argument request, filling in GET, an empty Bundle or a null
 * state as needed. That method starts a fresh Thread per call, so the listener's methods run on
 * that background thread, and callers must switch threads themselves before touching the UI. The
 * state object is handed back untouched to whichever callback fires.
 */
package com.alvolio.patchapp.api;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncPatchRunner {
	
	PatchAPI patchAPI;

	public AsyncPatchRunner(PatchAPI patchAPI) {
		this.patchAPI = patchAPI;
	}
	
	public void request(final String apiPath, final RequestListener listener, 
			final Object state) {
		request(apiPath, new Bundle(), "GET", listener, state);
	}
	
	public void request(final String apiPath, RequestListener listener) {
		request(apiPath, new Bundle(), "GET", listener, null);
	}
	
	public void request(final String apiPath, final Bundle parameters, 
			final RequestListener listener, final Object state) {
		request(apiPath, parameters, "GET", listener, state);
	}
	
	public void request(final String apiPath, final Bundle parameters,
	                    final RequestListener listener) {
		request(apiPath, parameters, "GET", listener, null);
	}
	
	public void request(final String apiPath, final Bundle parameters,
	                    final String httpMethod, final RequestListener listener, 
	                    final Object state) {
		new Thread() {
			
			@Override
			public void run() {
				try {
					String resp = patchAPI.request(apiPath, parameters, httpMethod);
					listener.onComplete(resp, state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				} catch (PatchAPIError e) {
					listener.onPatchAPIError(e, state);
				}
			}
			
		}.start();
	}
	
	public static interface RequestListener {
		
		public void onComplete(String response, Object state);
		
		public void onIOException(IOException e, Object state);
		
		public void onFileNotFoundException(FileNotFoundException e, Object state);
		
		public void onMalformedURLException(MalformedURLException e, Object state);
		
		public void onPatchAPIError(PatchAPIError e, Object state);
	}
	
}
