/*
 * Fetches API responses by joining a base address and a path and passing the URL to Util.openUrl,
 * and keeps an access token with its expiry. The base is the constructor's override when that is
 * non-empty; otherwise it is the server from SettingsManager, held in a static field shared by all
 * instances. The token fields are only stored and read here, and isSessionValid derives validity
 * from them.
 */
package com.alvolio.patchapp.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class PatchAPI {
	
	// Default API server URL and port.
    protected static String PATCHAPI_BASE_URL = SettingsManager.getPatchAPIServer();
        
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	
	private String overrideBaseUrl = "";
	
	public PatchAPI() {
	}
	
	public PatchAPI(String baseUrl) {
        this.overrideBaseUrl = baseUrl;
    }
	
	public String request(String path) throws MalformedURLException,
	IOException, PatchAPIError {
		return request(path, new Bundle(), "GET");
	}
	public String request(String path, Bundle parameters) throws MalformedURLException,
	IOException, PatchAPIError {
		return request(path, parameters, "GET");
	}
	public String request(String apiPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException,
			PatchAPIError {

        // fall back to a lazy lookup if the static initialisation left the base URL unset
        if(PATCHAPI_BASE_URL == null) {
            synchronized (this) {
                if(PATCHAPI_BASE_URL == null) {
                    PATCHAPI_BASE_URL = SettingsManager.getPatchAPIServer();
                }
            }
        }
		String url = "";
		// isEmpty covers both null and "", so either one uses the shared base. The path is
		// appended with no separator, and a null path leaves url empty, but that empty string is
		// still opened.
		if(TextUtils.isEmpty(overrideBaseUrl)) {
            if (apiPath != null) {
                url = PATCHAPI_BASE_URL + apiPath;
            }
        }
		else {
            if (apiPath != null) {
                url = overrideBaseUrl + apiPath;
            }
        }
        PatchLogger.d("PatchAPI", "Opening "+url);
		String resp = Util.openUrl(url, httpMethod, params);
        return resp;
	}
	
    public boolean isSessionValid() {
    	// An expiry of 0 means the token never expires.
    	return (getAccessToken() != null) && (
    			(getAccessExpires() == 0) || 
    			(System.currentTimeMillis() < getAccessExpires()));
    }
    
	public String getAccessToken() {
		return mAccessToken;
	}
    
	public long getAccessExpires() {
		return mAccessExpires;
	}
	
	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long expires) {
		mAccessExpires = expires;
	}
	
	public void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null && !expiresIn.equals("0")) {
            // expiresIn is in seconds: "3600" gives now + 3,600,000 ms, and the 1000L multiplier
            // keeps the product in long. null or "0" leaves the old expiry, and non-numeric text
            // throws NumberFormatException.
            setAccessExpires(System.currentTimeMillis() +
            		Integer.parseInt(expiresIn) * 1000L);
		}
	}
}
