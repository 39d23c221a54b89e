/*
 * Application subclass that logs its lifecycle and keeps a process-wide loaded flag.
 * CustomUnityActivity.onStart sets this flag through SetLoaded.
 */
package com.velberel.tenzi;

import android.util.Log;

import com.obrario.android.app.BaseApplication;

public class TenziApplication extends BaseApplication
{
	private static final String TAG = "TENZI";
	/**
	 * Static, so one value is shared across the process; nothing in this class reads it.
	 */
	private static boolean      loaded = false;

	public static void SetLoaded( boolean a_status )
	{
		loaded = a_status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d( TAG, "Create TenziApplication.onCreate()" );
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d( TAG, "Starting Application Listener...." );
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void toast(String message)
	{
		Log.d( TAG, message );
	}

}
