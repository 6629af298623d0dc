/*
 * Stand-in for the Localytics analytics session, which no package registry serves: it only logs
 * what the app tells it. Nothing is sent anywhere.
 */
package com.Localytics.android;

import android.content.Context;
import android.util.Log;

public class LocalyticsSession {
	private static final String TAG = "LocalyticsSession";

	/**
	 * Unlike the real Localytics session, appKey is ignored.
	 */
	public LocalyticsSession(Context context, String appKey) {
		Log.i(TAG, "session for " + context.getPackageName());
	}

	public void open() {
		Log.i(TAG, "open");
	}

	public void upload() {
		Log.i(TAG, "upload");
	}

	public void close() {
		Log.i(TAG, "close");
	}

	public void tagEvent(String event) {
		Log.i(TAG, "event " + event);
	}
}
