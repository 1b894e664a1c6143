/*
 * Static checks of network state through ConnectivityManager, plus a live HTTP probe of the API
 * server. checkInternetConnection and isLTENetworkActive read the active network.
 * checkRouteToAPIEndpoint requests the server's listings path and treats only a 200 reply as
 * reachable, and enumerateAllNetworkInfo logs every interface.
 */
package com.alvolio.patchapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvolio.android.library.logging.PatchLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ConnectivityHelper {

	public static final String LOG_TAG = "PatchApp";

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network must exist, be available and be connected. When there is no active
		// network the null check yields false instead of an exception.
		return (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected());
	}

	public static boolean checkRouteToAPIEndpoint(Context ctx, String patchAPIServer) {
		boolean retval;
		HttpURLConnection cn = null;

		try {
			// The probe path is the server string with "/listings" appended, so a server string
			// ending in a slash produces a double slash.
			URL url = new URL(patchAPIServer + "/listings");
			cn=(HttpURLConnection)url.openConnection();
			cn.setRequestProperty("Connection", "close");
			// Caps only the connect step at 5000 ms. Reading the response code is governed by the
			// connection's read timeout.
			cn.setConnectTimeout(5000);
			cn.connect();
			// Any status other than 200, including a redirect or 204, counts as no route.
			retval = (cn.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (MalformedURLException e) {
			retval = false;
		} catch (IOException e) {
			retval = false;
		} finally {
			// Disconnect runs on success and failure alike. cn stays null if the URL could not be
			// built or opened.
			if(cn != null)
				cn.disconnect();
		}

		return retval;
	}

	// logs TypeName and SubtypeName for each interface on the device
	public static void enumerateAllNetworkInfo(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();

		for (NetworkInfo ni : netInfo){
			PatchLogger.d(LOG_TAG + "-ConnectivityHelper", ni.getTypeName() + ":" + ni.getSubtypeName());
		}
	}

	public static boolean isLTENetworkActive(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Compares the subtype name to "LTE" ignoring case. With no active network the result is
		// false.
		return(conMgr.getActiveNetworkInfo() != null && "LTE".equalsIgnoreCase(conMgr.getActiveNetworkInfo().getSubtypeName()));
	}

	public static boolean isBackgroundDataAllowed(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return conMgr.getBackgroundDataSetting();
	}

}
