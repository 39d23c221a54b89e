// Part of the stand-in for the Facebook Android SDK: an error of a Facebook dialog.
package com.facebook.android;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
