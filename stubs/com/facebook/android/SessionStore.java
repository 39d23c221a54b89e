// Part of the stand-in for the Facebook Android SDK: the session saved in the app's preferences.
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences saved = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		session.mAccessToken = saved.getString("access_token", null);
		session.mAccessExpires = saved.getLong("expires_in", 0);
		return session.isSessionValid();
	}
}
