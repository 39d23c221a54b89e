// Stand-in for the Facebook Android SDK's Facebook class and its dialogs; Facebook is a sign-in
// service and is not rebuilt here. Each dialog is a plain AlertDialog titled with its action, whose
// OK hands back the values that the stand-in makes from the call and whose Cancel cancels.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

public class Facebook {
	String mAccessToken;
	long mAccessExpires;
	private final String mAppId;
	private int mLastId;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle values = new Bundle();
		// Unlike the SDK, which gets the token and its lifetime from Facebook's login, this stub
		// builds the token from the app id and a random UUID and always grants 3600 seconds.
		values.putString("access_token", mAppId + "|" + UUID.randomUUID());
		values.putString("expires_in", "3600");
		show(activity, "oauth " + TextUtils.join(",", permissions), values, listener);
	}

	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		Bundle values = new Bundle();
		if (action.equals("feed")) {
			values.putString("post_id", mAppId + "_" + ++mLastId);
		} else if (action.equals("apprequests")) {
			values.putString("request", String.valueOf(++mLastId));
			String[] friends = params.getStringArray("friends");
			for (int i = 0; friends != null && i < friends.length; i++) {
				values.putString("to[" + i + "]", friends[i]);
			}
		}
		show(context, action, values, listener);
	}

	public void app(Activity activity, String appName, Bundle params, DialogListener listener) {
		show(activity, appName, new Bundle(), listener);
	}

	private void show(Context context, String title, final Bundle values, final DialogListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (values.containsKey("access_token")) {
							mAccessToken = values.getString("access_token");
							mAccessExpires = System.currentTimeMillis() + 1000 * Long.parseLong(values.getString("expires_in"));
						}
						listener.onComplete(values);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).show();
	}
}
