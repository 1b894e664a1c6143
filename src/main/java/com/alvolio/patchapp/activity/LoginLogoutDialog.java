/*
 * A full-screen translucent dialog that logs the user in or out through SessionManager and shows
 * the session state. onCreate registers two broadcast receivers on the supplied context, and
 * onDetachedFromWindow unregisters them: "session changed" redraws the form and reports login or
 * logout, while "login failed" reports a failure. A login starts from the button or the Enter key
 * in the password field. A tap outside the focused field hides the keyboard, and a tap that
 * nothing handles can close the dialog.
 */
package com.alvolio.patchapp.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.session.SessionManager;
import com.alvolio.patchapp.util.AnalyticsManager;

public class LoginLogoutDialog extends Dialog {
	public static final String LOG_TAG = "PatchApp-LoginLogoutDialog";
	/**
	 * Used for receivers, the input service, strings and starting SignupActivity; it must outlive
	 * the dialog until the receivers are unregistered.
	 */
	private Context mContext;
	private Button login_logoutButton;
	private Button newSignUpButton;
	private EditText emailAddress;
	private EditText password;
	private TextView userNameLabel;
	private BroadcastReceiver mReceiver;
	private BroadcastReceiver mLoginFailedReceiver;
	private InputMethodManager inputManager;
	AnalyticsManager analyticsManager;

	
	public LoginLogoutDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_logout);
        
        analyticsManager = new AnalyticsManager();
		analyticsManager.startTracking(mContext);

        login_logoutButton = (Button) findViewById(R.id.login_logout_btn);
        newSignUpButton = (Button) findViewById(R.id.new_signup_btn);
        
        emailAddress = (EditText) findViewById(R.id.editEmailAddress);
        password = (EditText) findViewById(R.id.editPassword);
        
        userNameLabel = (TextView) findViewById(R.id.userNameLabel);
        
        newSignUpButton.setText(Html.fromHtml("<b>New User?</b><br />Sign Up Here"));
        
        mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LoginLogoutDialog.this.userSessionChanged();
			}
        };
        
        // Every session-changed broadcast redraws the form through userSessionChanged.
        mContext.registerReceiver(mReceiver, new IntentFilter("PATCHAPP_USER_SESSION_CHANGED"));
       
        mLoginFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LoginLogoutDialog.this.userLoginFailed();
			}
		};
        mContext.registerReceiver(mLoginFailedReceiver, new IntentFilter("PATCHAPP_USER_LOGIN_FAILED"));
		
		// Kept for dispatchTouchEvent, which hides the keyboard with it.
		inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        login_logoutButton.setOnClickListener ( new View.OnClickListener() {
        	public void onClick(View v) {
        		login_logoutClicked();
        	}
        });
        
        newSignUpButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				Intent newSignupIntent = new Intent(mContext, SignupActivity.class);
				mContext.startActivity(newSignupIntent);
			}
        });
        
        // handle enter key on the password field
        
        password.setOnKeyListener(new View.OnKeyListener() {
        	// Only the key-down of Enter starts a login, and returning true consumes it; other
        	// keys pass through to the field.
        	public boolean onKey( View v, int keyCode, KeyEvent event ) {
        		// If the event is a key-down event on the "enter" button
        		
        		boolean ret = false;
        		
        		if ( (event.getAction() == KeyEvent.ACTION_DOWN) &&
        				(keyCode == KeyEvent.KEYCODE_ENTER) ) {
        			login_logoutClicked();
        			ret = true;
        		}
        	
        		return ret;
        	}
        });
        
        // Draws the form for the current session right away; this also reports a login success or
        // a logout to analytics each time the dialog is created.
        userSessionChanged();
        
	}
	
	@Override
    public void onDetachedFromWindow() {
        mContext.unregisterReceiver(mReceiver);   
        mContext.unregisterReceiver(mLoginFailedReceiver);
        
        analyticsManager.stopTracking();
    }

	
	private void login_logoutClicked() {
		// The same button toggles: logged in, it logs out; otherwise it logs in with the typed
		// email and password.
		if (SessionManager.isLoggedIn()) {
			SessionManager.logout(mContext);
		} else {
			SessionManager.login(mContext, emailAddress.getText().toString(), password.getText().toString());
		}
	}
	
	private void userSessionChanged() {
		if (SessionManager.isLoggedIn()) {
			login_logoutButton.setText(R.string.logout_btn);
			
			emailAddress.setVisibility(View.GONE);
	        password.setVisibility(View.GONE);
	        
	        newSignUpButton.setVisibility(View.GONE);
	        
	        userNameLabel.setVisibility(View.VISIBLE);
	        // welcome_text is a format string that takes the user name.
	        userNameLabel.setText(String.format(mContext.getString(R.string.welcome_text), SessionManager.getUserName()));
	        
	        // This runs on each session-changed broadcast and each onCreate, so a login success is
	        // reported every time the logged-in form is drawn.
	        analyticsManager.reportLoginSuccess();
		} else {
			login_logoutButton.setText(R.string.login_btn);
			
			emailAddress.setVisibility(View.VISIBLE);
	        password.setVisibility(View.VISIBLE);
	        
	        newSignUpButton.setVisibility(View.VISIBLE);
	        
	        userNameLabel.setVisibility(View.GONE);
	        userNameLabel.setText("");
	        
	        analyticsManager.reportLogout();
		}
	}
	
	private void userLoginFailed() {
		
		analyticsManager.reportLoginFailure();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = super.dispatchTouchEvent(event);
		
		View v = getCurrentFocus();
		
		PatchLogger.i("LoginLogout", "touch event: " + event + " ret " + ret + " focus " + v);

		if ( v != null ) {
			int scring[] = new int[2];
			v.getLocationOnScreen(scring);
			
			// The same screen-to-parent coordinate conversion as in FindPatchActivity, so x and y
			// compare with the view's edges.
			float x = event.getRawX() + v.getLeft() - scring[0];
			float y = event.getRawY() + v.getTop() - scring[1];
			
			boolean ef = false;
			
			if (
					event.getAction() == MotionEvent.ACTION_UP &&
					(x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y > v.getBottom()) ) {
					
				ef = true;
			
			}
					
			if ( ef ) { 
				// Hide the keyboard; dismiss if neither the touch nor the keyboard was handled
				
				boolean iret = inputManager.hideSoftInputFromWindow(
						LoginLogoutDialog.this.getWindow().getCurrentFocus().getWindowToken(),
						0);
			
				PatchLogger.i("LoginLogout", "iret " + iret);
				
				// Dismisses only when no view handled the touch and hideSoftInputFromWindow
				// returned false.
				if ( !ret && !iret ) dismiss();
			}
				
		} else {
			// With no focused view, any touch no view handles closes the dialog.
			if ( !ret ) dismiss();
		}
		
		
		return ret;
	}
	

}
