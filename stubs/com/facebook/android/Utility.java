// Part of the stand-in for the Facebook Android SDK: the objects that the app shares.
package com.facebook.android;

public class Utility {
	public static Facebook mFacebook;
	public static AsyncFacebookRunner mAsyncRunner;
}
