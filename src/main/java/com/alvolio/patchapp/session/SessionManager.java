package com.alvolio.patchapp.session;

import android.content.Context;
import android.content.Intent;

import com.alvolio.patchapp.util.SettingsManager;

/**
 * Manages the currently logged-in Session
 *
 */
public class SessionManager {
	public static final String USER_SESSION_CHANGED = "PATCHAPP_USER_SESSION_CHANGED";
	public static final String USER_LOGIN_FAILED = "PATCHAPP_USER_LOGIN_FAILED";

	public static final int LOGIN_SUCCESSFUL = 0;
	public static final int LOGIN_FAILED = 1;
	public static final int LOGIN_SERVER_ERROR = 2;
	public static final int LOGIN_CANCELLED = 3;
	public static final int USER_NOT_LOGGED = 4;

	/**
	 * All session state is static, so it is shared across the process and starts over as logged
	 * out when the process restarts.
	 */
	private static boolean mIsLoggedIn = false;
	private static String Cookie;
	private static String UserName;

	/**
	 * The state of the user login
	 * @return true if the user is currently logged into Patch, false otherwise
	 */
	public static boolean isLoggedIn(){
		return mIsLoggedIn;
	}

	/**
	 * Logs into Patch.
	 * @param context The activity context
	 * @param emailAddress User's email address
	 * @param password User's account password
	 */
	public static void login(Context context, String emailAddress, String password) {
		// Returns as soon as the task is started; the login result arrives later.
		UserLoginTask userLoginTask =
				new UserLoginTask(context, emailAddress, password);
		userLoginTask.execute("");
	}

	/**
	 * Logs out of Patch. Broadcast intent is fired on logout.
	 * @param context calling context.
	 */
	public static void logout(Context context){
		// Listeners are told of the change before the cookie and user name are cleared below.
		mIsLoggedIn = false;
		context.sendBroadcast(new Intent(USER_SESSION_CHANGED));

		Cookie = "";
		UserName= "";
		SettingsManager.forgetUserCredentials(context);
	}

	public static void signup(Context context,
			String name, String email, String password, boolean subscribe) {
		UserSignupTask userSignupTask =
				new UserSignupTask(context, name, email, password, subscribe);
		userSignupTask.execute("");
	}

	public static void subscribe(Context context, String email) {
		EmailSubscribeTask emailSubscribeTask =
				new EmailSubscribeTask(context, email);
		emailSubscribeTask.execute("");
	}

	public static void setCookie(String string) {
		Cookie = string;
	}

	public static String getCookie(){
		return Cookie;
	}

	/**
	 * Broadcasts even when the value has not changed.
	 */
	public static void setLoggedIn(Context context, boolean isLoggedIn) {
		SessionManager.mIsLoggedIn = isLoggedIn;
		context.sendBroadcast(new Intent(SessionManager.USER_SESSION_CHANGED));
	}

	public static void setUserName(String userName) {
		SessionManager.UserName = userName;
	}

	public static String getUserName() {
		return UserName;
	}
}
