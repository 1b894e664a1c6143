package com.alvolio.patchapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alvolio.patchapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Lets the user edit the tweet text, then opens Twitter's web page that posts it.
 */
public class TwitterShareActivity extends Activity {

	private static final String TWEET_URL = "https://twitter.com/intent/tweet?text=";

	private EditText tweetText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_twitter);

		tweetText = (EditText) findViewById(R.id.txt_tweet);
		tweetText.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));

		findViewById(R.id.btn_tweet).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String text = URLEncoder.encode(tweetText.getText().toString(), "UTF-8");
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWEET_URL + text)));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported
				}
				finish();
			}
		});
	}
}
