package com.alvolio.patchapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.alvolio.patchapp.R;
import com.alvolio.patchapp.session.SessionManager;

/**
 * New user sign-up form. The fields are checked here; the server's answer arrives as a toast from
 * UserSignupTask, and a successful sign-up logs the user in, which closes this screen.
 */
public class SignupActivity extends Activity {

	private EditText userName;
	private EditText emailAddress;
	private EditText password;
	private EditText confirmPassword;
	private CheckBox subscribe;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SessionManager.isLoggedIn()) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		userName = (EditText) findViewById(R.id.editUserName);
		emailAddress = (EditText) findViewById(R.id.editEmailAddress);
		password = (EditText) findViewById(R.id.editPassword);
		confirmPassword = (EditText) findViewById(R.id.editConfirmPassword);
		subscribe = (CheckBox) findViewById(R.id.subscribeCheckBox);

		registerReceiver(mReceiver, new IntentFilter(SessionManager.USER_SESSION_CHANGED));

		findViewById(R.id.signupDoneBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signupDoneClicked();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private void signupDoneClicked() {
		String name = userName.getText().toString().trim();
		String email = emailAddress.getText().toString().trim();
		String pass = password.getText().toString();

		int error = 0;
		if (TextUtils.isEmpty(name)) {
			error = R.string.signup_username_blank;
		} else if (TextUtils.isEmpty(email)) {
			error = R.string.signup_email_blank;
		} else if (TextUtils.isEmpty(pass.trim())) {
			error = R.string.signup_password_blank;
		} else if (!pass.equals(confirmPassword.getText().toString())) {
			error = R.string.signup_passwords_different;
		}

		if (error != 0) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		} else {
			SessionManager.signup(this, name, email, pass, subscribe.isChecked());
		}
	}
}
