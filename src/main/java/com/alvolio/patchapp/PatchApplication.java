/*
 * Holds application-wide state: owner-keyed weak references to contexts, a reference-counted
 * ORMLite database helper, and a cached category tree. onCreate sets up the logger first. It then
 * restores settings and schedules database cleanup on a background thread, and logs when an LTE
 * connection is active. Calls to getHelper and releaseHelper must be paired, because the shared
 * helper goes back to OpenHelperManager only when the count returns to zero. loadCategoryTree
 * reads a JSON array from a private file or, failing that, fetches it from the server and writes
 * it to that file before the listener is told.
 */
package com.alvolio.patchapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.api.AsyncPatchRunner;
import com.alvolio.patchapp.api.CommonRequestListener;
import com.alvolio.patchapp.api.PatchAPI;
import com.alvolio.patchapp.directory.CategoryListener;
import com.alvolio.patchapp.util.BackgroundTaskManager;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * This class maintains global state for the application.
 */
public class PatchApplication<H extends OrmLiteSqliteOpenHelper> extends Application
{
  public static final String LOG_TAG = "PatchApp-PatchApplication";
  public static final String APP_NAME = "Patch";

  public static final String PREFS_NAME = "PatchPreferences";

  // Shared database helper, reference counted by its requesters.
  private H helper;
  /**
   * Number of getHelper calls not yet matched by releaseHelper.
   */
  private int helperCount;

  
  /**
   * Contexts are held weakly so that registering one here does not keep it alive; entries whose
   * context has been collected are removed lazily by getActiveContext.
   */
  private HashMap<String, WeakReference<Context>> contextObjects = new HashMap<String, WeakReference<Context>>();
  
  /**
   * Returns null both when the owner was never registered and when its context has been garbage
   * collected; in the second case the stale entry is removed, so the next lookup takes the ref ==
   * null branch.
   */
  public synchronized Context getActiveContext(String owner)
  {
    WeakReference<Context> ref = this.contextObjects.get(owner);
    Context c = null;
    if (ref == null)
    {
      c = null;
    }
    else
    {
      c = ref.get();
      if (c == null)
      {
        this.contextObjects.remove(owner);
      }
    }
    return c;
  }
  
  /**
   * Replaces any earlier context for the same owner.
   */
  public synchronized void setActiveContext(String owner, Context context)
  {
    WeakReference<Context> ref = new WeakReference<Context>(context);
    this.contextObjects.put(owner, ref);
  }
  
  public synchronized void resetActiveContext(String owner)
  {
    this.contextObjects.remove(owner);
  }
  

  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // initialize logger before any other object.
    PatchLogger.initPatchLogger((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // Restore preferences
    new Thread(new Runnable()
    {

      @Override
      public void run()
      {
        // The double cast goes through the raw type because SettingsManager takes
        // PatchApplication<DatabaseHelper> while this class is generic in H; it is unchecked.
        SettingsManager.restoreSettings((PatchApplication<DatabaseHelper>) (PatchApplication) PatchApplication.this);
        // Runs after restoreSettings on the same thread, so the cleanup task is set up only once
        // settings are restored.
        setupBackgroundTasks();
      }

    }).start();
    
    // Runs on the calling thread right after the settings thread starts and does not wait for it.
    if (ConnectivityHelper.isLTENetworkActive(this))
    {
      PatchLogger.d(LOG_TAG, "LTE network connection detected");
    }
    
  }
  
/**
 * Creates the helper on first request and shares it afterwards; for example, two callers get the
 * same helper and helperCount becomes 2, so it is released only after both call releaseHelper.
 */
public synchronized H getHelper(String owner)
  {
    if (helper == null)
    {
      helper = getHelperInternal(this);
    }
    this.helperCount++;
    return helper;
  }

  /**
   * Protected so a subclass can supply the helper differently; the cast to H is unchecked.
   */
  protected H getHelperInternal(Context context)
  {
    H newHelper = (H) OpenHelperManager.getHelper(context);
    return newHelper;
  }
  
  public synchronized void releaseHelper(String owner)
  {
    // When the count reaches zero the helper goes back to OpenHelperManager and the field is
    // cleared, so the next getHelper asks OpenHelperManager again.
    this.helperCount--;
    if (helperCount == 0 && helper != null)
    {
      OpenHelperManager.releaseHelper();
      helper = null;
    }
  }
  
  /**
   * Setup our background tasks
   */
  private void setupBackgroundTasks()
  {
    // Built with the application context rather than an activity.
    BackgroundTaskManager tm = new BackgroundTaskManager(getApplicationContext());
    // Setup the database cleanup background tasks
    tm.setDBCleanupTask();
  }
  
  public void loadCategoryTree(final CategoryListener listener)
  {
    try
    {
      // The cached copy is tried first. Any exception, including a missing file or invalid JSON,
      // falls back to fetching "/categories" from the server.
      // The file is UTF-8, as it is written below, and read back as characters.
      InputStreamReader is = new InputStreamReader(this.openFileInput("categoriesJSON.json"), "UTF-8");
      // Characters are appended one at a time until read returns -1 at end of file.
      StringBuffer strContent = new StringBuffer("");
      int ch;
      while ((ch = is.read()) != -1)
      {
        strContent.append((char)ch);
      }
      is.close();
      listener.onComplete(new JSONArray(strContent.toString()));
    }
    catch (Exception e1)
    {
      // Reached only when the cached file could not be read or parsed; the reply arrives through
      // the listener below.
      AsyncPatchRunner asyncRunner = new AsyncPatchRunner(new PatchAPI());
      String request = String.format("/categories");

      asyncRunner.request(request, new CommonRequestListener(CommonRequestListener.ResponseType.JSONARRAY)
      {
        @Override
        public void onComplete(final JSONArray entries)
        {
          try
          {
            // MODE_PRIVATE replaces any earlier file, so the cache holds the latest response; if
            // writing fails, the caller gets onError even though entries arrived.
            FileOutputStream fos = PatchApplication.this.openFileOutput("categoriesJSON.json", Context.MODE_PRIVATE);
            fos.write(entries.toString().getBytes("UTF-8"));
            fos.close();
            if (listener != null)
            {
              listener.onComplete(entries);
            } 
          }
          catch (IOException e)
          {
            if (listener != null)
            {
              listener.onError();
            } 
          }
        }

        @Override
        public void onError(final Exception e, Object state)
        {
          if (listener != null)
          {
            listener.onError();
          }
        }
      });
    }
  }
  
  /**
   * Returns the longer screen side in pixels, e.g. 480x800 gives 800 in either orientation; with
   * equal sides the height is returned.
   */
  public int getBigSize()
  {
    return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels
        ? getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels;
  }
}
