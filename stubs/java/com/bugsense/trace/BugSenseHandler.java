/*
 * Stand-in for the BugSense crash-report service, which no package registry serves: it only logs
 * the session that the app starts. Nothing is reported anywhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	/**
	 * Unlike BugSense, no crash handler is installed.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("BugSenseHandler", "crash-report session started for " + context.getPackageName());
	}
}
