/*
 * Base activity for the app's screens: it keeps the application object, opens the directory search
 * screen when search is requested, and from onCreate until onDestroy listens for the
 * "PATCHAPP_PUBLICATION_CHANGED" broadcast. Each broadcast writes the current publication's town
 * name, with spaces stripped, into mTownNameView when that view is set.
 */
package com.alvolio.patchapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.SettingsManager;

public class PatchActivity extends OrmLiteBaseActivity<DatabaseHelper>
{
	private BroadcastReceiver mReceiver;

	private TextView mTownNameView;
	public PatchApplication<DatabaseHelper> application;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		application = (PatchApplication<DatabaseHelper>) getApplication();
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				onPublicationChanged();
			}
		};
		// Registered in onCreate and removed in onDestroy; the pair must stay matched, or
		// unregisterReceiver throws for an unknown receiver.
		registerReceiver(mReceiver, new IntentFilter("PATCHAPP_PUBLICATION_CHANGED"));
	}

	@Override
	public boolean onSearchRequested() 
	{
		Intent directorySearchIntent = new Intent(this, DirectorySearchActivity.class);
		startActivity(directorySearchIntent);
		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	private void onPublicationChanged()
	{
		updateTownName();
	}

	private void updateTownName()
	{
		if (SettingsManager.getCurrentPublication() != null)
		{
			if (mTownNameView != null)
			{
				// Both checks skip quietly when nothing is set; a town of "Glen Ridge" shows as
				// "GlenRidge".
				mTownNameView.setText(SettingsManager.getCurrentPublication().getTownName().replace(" ", ""));
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
