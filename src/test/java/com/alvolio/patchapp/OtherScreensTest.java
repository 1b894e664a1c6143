/*
 * Exercises five smaller screens and views under Robolectric, each test building its own activity
 * or view against the fixture's app context and fake server. The feedback test follows the send
 * button to the started chooser intent. The API runner test waits for its list to be filled after
 * setup. The header, dialog-field and comment tests each check one behaviour without any network.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import com.alvolio.patchapp.activity.ApiRunnerTestActivity;
import com.alvolio.patchapp.activity.CommentActivity;
import com.alvolio.patchapp.activity.FeedbackActivity;
import com.alvolio.patchapp.util.Feedback;
import com.alvolio.patchapp.view.HeaderLayout;
import com.alvolio.patchapp.view.PatchDialogEditText;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OtherScreensTest extends AppFixture {

    @Test
    public void feedbackButtonOpensAnEmailChooser() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.feedback_send).performClick();
        // The chooser is the started intent; the e-mail intent rides inside it as EXTRA_INTENT, so
        // it is unwrapped on the next line.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Feedback.FEEDBACK_ADDRESS, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void apiRunnerListsTheRecentNamesSkippingEntriesWithoutOne() throws Exception {
        // Adds a listing that has every field but "name", so the runner must leave it out rather
        // than show an empty or failing row.
        server.listings.add(new JSONObject().put("external_id", 99).put("publication", "maplefalls").put("categories", new JSONArray())
                .put("description", "").put("street", "").put("city", "").put("state", "").put("zip", "")
                .put("lat", 0).put("lng", 0).put("ratings", new JSONArray()).put("created", 20991231));
        final ApiRunnerTestActivity activity = Robolectric.buildActivity(ApiRunnerTestActivity.class).setup().get();
        // Polls until the activity has an adapter, since the list is filled after setup returns;
        // reading it earlier could see null.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getListAdapter() != null;
            }
        });
        ListAdapter names = activity.getListAdapter();
        assertEquals(14, names.getCount());
        assertEquals("Alpine Bakery", names.getItem(0));
        assertEquals("Bend Bookshop", names.getItem(1));
        assertEquals("Page Turners", names.getItem(13));
    }

    @Test
    public void withoutATownTheFollowButtonKeepsTheHeaderAsItIs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeaderLayout header = (HeaderLayout) LayoutInflater.from(activity).inflate(R.layout.search_listings, null).findViewById(R.id.headerLayout);
        // A null argument stands for having no current town; the follow-geo flag must then stay
        // false.
        header.addFollowModeButton(null);
        assertFalse(header.isFollowGeo());
    }

    @Test
    public void dialogFieldsSendInsteadOfDoneAndKeepOtherActions() {
        PatchDialogEditText field = new PatchDialogEditText(app);
        EditorInfo info = new EditorInfo();
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.onCreateInputConnection(info);
        // Masking with IME_MASK_ACTION keeps only the action bits, so other flags the field sets
        // do not affect the comparison: DONE on input must come out as SEND.
        assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions & EditorInfo.IME_MASK_ACTION);
        // Every other action passes through unchanged; each round uses a fresh EditorInfo so no
        // value carries over.
        for (int action : new int[] { EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH }) {
            info = new EditorInfo();
            field.setImeOptions(action);
            field.onCreateInputConnection(info);
            assertEquals(action, info.imeOptions & EditorInfo.IME_MASK_ACTION);
        }
    }

    @Test
    public void commentScreenShowsItsLayout() {
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.commentText));
    }
}
