package com.alvolio.patchapp.services;

import android.app.IntentService;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

/**
 * An IntentService holding an ORMLite helper from onCreate to onDestroy, as OrmLiteBaseService
 * does for a Service.
 */
public abstract class OrmLiteBaseIntentService<H extends OrmLiteSqliteOpenHelper> extends IntentService {

	private volatile H helper;

	public OrmLiteBaseIntentService(String name) {
		super(name);
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public void onCreate() {
		helper = (H) OpenHelperManager.getHelper(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OpenHelperManager.releaseHelper();
		helper = null;
	}

	public H getHelper() {
		return helper;
	}

	public ConnectionSource getConnectionSource() {
		return helper.getConnectionSource();
	}
}
