/*
 * Checks the sharing dialog for a listing fetched from the fake server. E-mail and Twitter both
 * carry the listing's link, and the Twitter screen opens a web intent with the edited text.
 * Facebook sharing reports failure.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alvolio.patchapp.activity.SharingDialog;
import com.alvolio.patchapp.activity.TwitterShareActivity;
import com.alvolio.patchapp.directory.Listing;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SharingTest extends AppFixture {

    /**
     * The listing's public link, expected in every shared text.
     */
    private static final String LINK = "http://maplefalls.alvolio.com/listings/1-alto-pizza";

    private Activity activity;
    private SharingDialog dialog;

    /**
     * Picks the town, fetches listing 1 from the fake server as JSON, turns it into a Listing and
     * shows the dialog over a fresh activity; both are kept in the fields.
     */
    private void showDialog() throws Exception {
        chooseTown("maplefalls");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new SharingDialog(activity, Listing.fromJSON(new JSONObject(get("/listings/1"))));
        dialog.show();
    }

    @Test
    public void emailAndTwitterCarryTheLink() throws Exception {
        showDialog();
        dialog.findViewById(R.id.email_share).performClick();
        // E-mail goes through a chooser whose EXTRA_INTENT holds the send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Patch.com: Alto Pizza", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));

        dialog.findViewById(R.id.twitter_share).performClick();
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals(TwitterShareActivity.class.getName(), twitter.getComponent().getClassName());
        assertEquals(app.getString(R.string.twitter_share_text) + " " + LINK, twitter.getStringExtra(Intent.EXTRA_TEXT));

        // The intent the dialog started is reused to launch the Twitter screen, so it gets the
        // same extras.
        TwitterShareActivity tweet = Robolectric.buildActivity(TwitterShareActivity.class, twitter).setup().get();
        ((EditText) tweet.findViewById(R.id.txt_tweet)).setText("Pizza! " + LINK);
        tweet.findViewById(R.id.btn_tweet).performClick();
        // The typed text is URL-encoded into the query: the space becomes +, ! becomes %21, :
        // becomes %3A and each / becomes %2F.
        assertEquals("https://twitter.com/intent/tweet?text=Pizza%21+http%3A%2F%2Fmaplefalls.alvolio.com%2Flistings%2F1-alto-pizza",
                shadowOf(tweet).getNextStartedActivity().getDataString());
        assertTrue(tweet.isFinishing());
    }

    @Test
    public void facebookSharingFails() throws Exception {
        showDialog();
        dialog.findViewById(R.id.facebook_share).performClick();
        assertEquals(app.getString(R.string.facebook_share_fail), ShadowToast.getTextOfLatestToast());
    }
}
