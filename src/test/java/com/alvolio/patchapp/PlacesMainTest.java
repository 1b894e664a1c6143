package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.alvolio.patchapp.activity.PlacesMainActivity;
import com.alvolio.patchapp.directory.Listing;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlacesMainTest extends AppFixture {

    @Test
    public void mainScreenListsTheTownsHighlyRatedPlaces() throws Exception {
        chooseTown("maplefalls");
        PlacesMainActivity activity = Robolectric.buildActivity(PlacesMainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listFeatured);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 1;
            }
        });
        // header row first, then Alto Pizza (4.7), Mapleside Pizza (4.0), Bean There (4.0) ...
        assertEquals("Alto Pizza", ((Listing) list.getAdapter().getItem(1)).getTitle());
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(((TextView) activity.findViewById(R.id.townname_text)).getText().toString().contains("Maple Falls"));
    }
}
