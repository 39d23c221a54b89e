// Stand-in for the Facebook Android SDK's AsyncFacebookRunner and Facebook's Graph servers, which
// can't be reached here. The Graph answers from the JSON file that the system property
// facebook.graph names: its keys are graph paths, or the "query" of a method request.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		new Thread() {
			public void run() {
				answer(graphPath != null ? graphPath : parameters.getString("query"), listener);
			}
		}.start();
	}

	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			public void run() {
				mFacebook.mAccessToken = null;
				mFacebook.mAccessExpires = 0;
				listener.onComplete("true", null);
			}
		}.start();
	}

	// A key that the data lacks, or no data file, gives an error object as Facebook's servers do.
	private static void answer(String key, RequestListener listener) {
		String file = System.getProperty("facebook.graph"), response;
		try {
			JSONObject graph = file != null && new File(file).exists()
					? new JSONObject(new String(Files.readAllBytes(new File(file).toPath()))) : new JSONObject();
			response = graph.has(key) ? graph.get(key).toString() : new JSONObject().put("error",
					new JSONObject().put("message", "Unknown path or query: " + key)).toString();
		} catch (Exception e) {
			listener.onFacebookError(new FacebookError(e.toString()), null);
			return;
		}
		listener.onComplete(response, null);
	}
}
