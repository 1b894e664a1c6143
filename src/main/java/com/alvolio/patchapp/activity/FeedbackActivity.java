/*
 * Shows the feedback screen and, when the send button is tapped, passes this activity to
 * Feedback.sendFeedback, which handles the sending itself.
 */
package com.alvolio.patchapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alvolio.patchapp.R;
import com.alvolio.patchapp.util.Feedback;

public class FeedbackActivity extends Activity {
	public static final String LOG_TAG = "PatchApp-Feedback";
	public static final String APP_ID = "YOUR_APP_ID";
	
	private Button feedbackSendButton ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		feedbackSendButton = (Button) findViewById(R.id.feedback_send);
		// The activity builds no message of its own; the layout and Feedback decide what is sent.
		feedbackSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Feedback.sendFeedback(FeedbackActivity.this);
			}
		});
			
	
	}
	
	
	

}
