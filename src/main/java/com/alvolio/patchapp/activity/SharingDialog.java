/*
 * Full-screen translucent dialog that shares one Displayable through a Facebook feed post, email
 * or a tweet screen. onCreate builds the share link from the current publication's subdomain and
 * the item's permanent link, so a current publication must be set before the dialog is shown. It
 * also wires each button to its share method. Each share path reports to AnalyticsManager, whose
 * tracking starts in onCreate and stops when the dialog is detached from its window.
 */
package com.alvolio.patchapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.displayable.Displayable;
import com.alvolio.patchapp.util.AnalyticsManager;
import com.alvolio.patchapp.util.BaseFacebookDialogListener;
import com.alvolio.patchapp.util.SettingsManager;

public class SharingDialog extends Dialog{

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String LOG_TAG = "PatchApp-Sharing";
	private ImageButton 		mEmailShareButton;
	private ImageButton 		mFacebookShareButton;
	private ImageButton 		mTwitterShareButton;
	
	private String              mLink;
	private String              mTitle;
	private Context             mContext;
	private Displayable 		mDisplayable;
	private Facebook 			mFacebook;
	
	private AnalyticsManager 	analyticsManager;
	

	public SharingDialog(Context context, Displayable displayable)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mDisplayable = displayable;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sharing);
		
		analyticsManager = new AnalyticsManager();
		analyticsManager.startTracking(mContext);
		
		mLink = String.format("http://%s.alvolio.com%s", SettingsManager.getCurrentPublication().getSubdomain(), mDisplayable.getPermanentLink());
		mTitle = mDisplayable.getTitle();
		
		mFacebookShareButton = (ImageButton) findViewById(R.id.facebook_share);
		mEmailShareButton = (ImageButton) findViewById(R.id.email_share);
		mTwitterShareButton = (ImageButton) findViewById(R.id.twitter_share);
		
		mFacebookShareButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				shareViaFacebook();
			}

		});
		
		mEmailShareButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				shareViaEmail();
			}

		});
        
        mTwitterShareButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view)
        	{
        		shareViaTwitter();
        	}

        });
	}
	
	private void shareViaTwitter()
	{
		//Report the share
		analyticsManager.reportShareTweet(mDisplayable.getPermanentLink(), mDisplayable.getTitle());
		
		Intent twitterShareIntent = new Intent(mContext, TwitterShareActivity.class);
		// The tweet text is the share string, a space, then the link.
		twitterShareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.twitter_share_text) + " " + mLink);
		mContext.startActivity(twitterShareIntent);
	} 
	
	private void shareViaFacebook()
	{
		// Each tap creates a new Facebook client; the feed dialog is given only the link and
		// locale, and the result goes to FacebookDialogListener.
		mFacebook = new Facebook(APP_ID);
    	Bundle parameters = new Bundle();
    	parameters.putString("link", mLink);

    	parameters.putString("locale", "en_US");
    	mFacebook.dialog(mContext, "feed", parameters, new FacebookDialogListener());
	}
	
	/**
	 * Only onComplete is handled here; other outcomes fall to BaseFacebookDialogListener.
	 */
	public class FacebookDialogListener extends BaseFacebookDialogListener
	{
        public void onComplete(Bundle values)
        {
            final String postId = values.getString("post_id");
            // A post id in the result means a post was made. Without one, the share counts as
            // failed: it is logged and reported, and a failure toast is shown.
            if (postId != null) 
            {
            	//Report the share
            	analyticsManager.reportShareFacebook(mDisplayable.getPermanentLink(), mDisplayable.getTitle());
            	
                Toast toast = Toast.makeText(mContext, mContext.getString(R.string.facebook_share_success), Toast.LENGTH_SHORT);
                toast.show();
            }
            else
            {
            	PatchLogger.w(LOG_TAG, "No wall post made");
            	
            	//Report the share failed
            	analyticsManager.reportShareFacebookFailed(mDisplayable.getPermanentLink(), mDisplayable.getTitle());
            	
            	 Toast toast = Toast.makeText(mContext, mContext.getString(R.string.facebook_share_fail), Toast.LENGTH_SHORT);
                 toast.show();
            }
        }
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with startTracking in onCreate.
		analyticsManager.stopTracking();
	}
	
	private void shareViaEmail()
	{
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        // An empty recipient leaves the address for the user to fill in the mail app.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Patch.com: " + mTitle);

        // The body is the share text, a blank line, the link, a blank line, then the app footer,
        // using the system line separator.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mContext.getString(R.string.email_share_text) + 
        		System.getProperty("line.separator") + System.getProperty("line.separator") +
        		mLink + System.getProperty("line.separator") + System.getProperty("line.separator") +
        		"Sent using Patch Places for Android - get it at https://market.android.com/details?id=com.alvolio.patchapp.");
        
        //Report the share
        analyticsManager.reportShareEmail(mDisplayable.getPermanentLink(), mDisplayable.getTitle());
        
        // The chooser lets the user pick which app sends the mail; the share is reported before
        // the user actually sends.
        mContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
}
