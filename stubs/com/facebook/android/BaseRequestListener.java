// Part of the stand-in for the Facebook Android SDK: a RequestListener that logs the errors.
package com.facebook.android;

import android.util.Log;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	public void onFacebookError(FacebookError e, Object state) {
		Log.e("Facebook", e.getMessage());
	}
}
