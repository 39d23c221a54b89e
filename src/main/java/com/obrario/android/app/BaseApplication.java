/*
 * Counts created and started activities through lifecycle callbacks that it registers on itself,
 * and turns each count's move to or from zero into app-wide start, stop and destroy events, which
 * here only log.
 */
package com.obrario.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

// Calls onStart() when the app's first activity starts, onStop() when its last started activity
// stops and onDestroy() when its last activity is destroyed.
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private final static String TAG = "BaseApplication";
	/**
	 * created counts activities not yet destroyed and started counts those not yet stopped; both
	 * begin at zero.
	 */
	private int created, started;

	@Override
	public void onCreate() {
		super.onCreate();
		// Without this registration neither counter moves and none of the three events fires.
		registerActivityLifecycleCallbacks(this);
	}

	public void onStart() {
		Log.d(TAG, "onStart");
	}

	public void onStop() {
		Log.d(TAG, "onStop");
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		created++;
	}

	public void onActivityStarted(Activity activity) {
		// The post-increment compares the old count: going from 0 to 1 calls onStart, while going
		// from 1 to 2 does not.
		if (started++ == 0) onStart();
	}

	public void onActivityStopped(Activity activity) {
		// The pre-decrement compares the new count, so only the stop that takes the count from 1
		// to 0 calls onStop.
		if (--started == 0) onStop();
	}

	public void onActivityDestroyed(Activity activity) {
		if (--created == 0) onDestroy();
	}

	public void onActivityResumed(Activity activity) {}
	public void onActivityPaused(Activity activity) {}
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
