/*
 * Requests the 20 most recent listings at name_only level and shows their names in a plain list. A
 * BaseRequestListener wrapping this activity passes the JSON array to readJSONResponse, which
 * collects the names and then posts the list update to the UI thread.
 */
package com.alvolio.patchapp.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.alvolio.patchapp.api.AsyncPatchRunner;
import com.alvolio.patchapp.api.BaseRequestListener;
import com.alvolio.patchapp.api.PatchAPI;
import com.alvolio.patchapp.api.PatchAPICallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Just a scratch pad to test and demonstrate use of the api library.
 */
public class ApiRunnerTestActivity extends ListActivity implements PatchAPICallback
{

  private ArrayList<String> mListingNames;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mListingNames = new ArrayList<String>();

    PatchAPI patchAPI = new PatchAPI();
    AsyncPatchRunner asyncRunner = new AsyncPatchRunner(patchAPI);
    Bundle params = new Bundle();
    params.putString("limit", "20");
    params.putString("level", "name_only");
    
    asyncRunner.request("/listings:recent", params, new BaseRequestListener(this));
  }

  @Override
  public void readJSONResponse(JSONArray jsonResponse)
  {
    for (int index = 0; index < jsonResponse.length(); index++)
    {
      try
      {
        // Entries without a name string are skipped silently, so the list can be shorter than the
        // response.
        mListingNames.add(jsonResponse.getJSONObject(index).getString("name"));
      }
      catch (JSONException ex){}
    }

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        updateList();
      }
    });
  }

  private void updateList()
  {
    // A new adapter is built over the same mListingNames list on each update.
    ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mListingNames);

    setListAdapter(adapter);
  }

}
