/*
 * Runs in the background to check for a newer app version at most once a day and to show a support
 * dialog at most once every five days, both only while a network is active. run reads timestamps
 * from preferences named after the app and seeds them on the first run of each version code. It
 * may then start checkUpdate, which asks a server for the latest version number and posts
 * showUpdate to the UI thread. The static editor is set only during a connected run, and
 * resetDonateTimer needs it.
 */
package gr.almeto.ScreenOn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class UpdateCheck extends Thread {

	private SharedPreferences settings;
	private long lastUpdateTime;
	private long lastDonateWeek;
	private Activity mActivity;
	private static SharedPreferences.Editor editor;
	private boolean firstTime;
	public static String Android_ID = "";
	private String FIRSTTIMETAG = "";
	private String UIDTAG = "uidtag";

	private int versionCode = 0;
	private String DEVICE = "";
	private String MODEL = "";
	private String APPNAME = "";

	/**
	 * Reads the response byte by byte and expects a single integer version code. Any network or
	 * parse failure, such as a non-numeric reply, ends the thread silently without a dialog.
	 */
	private Thread checkUpdate = new Thread() {

		public void run() {
			try {
				Log.i("UpdateCheck", "Connecting");
				URL updateURL = new URL("http://www.updates.example/version.php?app="+mActivity.getPackageName()+"&version="+versionCode+"&device="+DEVICE+"&model="+MODEL);
				URLConnection conn = updateURL.openConnection();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);

				int current = 0;

				try {
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
				} finally {
					bis.close();
				}

				/* Convert the Bytes read to a String. */
				String s = new String(baf.toByteArray());
				int newVersion = Integer.valueOf(s.trim());
				if (newVersion > versionCode) {
					// Dialogs must be built on the UI thread, so the dialog is posted there
					// instead of shown from this worker thread.
					mActivity.runOnUiThread(showUpdate);
				}

			} catch (Exception e) {
			}
		}
	};

	private Runnable showUpdate = new Runnable() {

		public void run() {
			Log.i("UpdateCheck", "Showing run");
			new AlertDialog.Builder(mActivity).setTitle("Update Available")
					.setMessage(
							"An update for " + APPNAME
									+ " is available!\n\n"
									+ "Open Android Market to update the application?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String MARKET_URI = "market://search?q=pub:\"Sample Publisher\"";
									Uri marketUri = Uri.parse(MARKET_URI);

									Intent marketIntent = new Intent(
											android.content.Intent.ACTION_VIEW)
											.setData(marketUri);

									mActivity.startActivity(marketIntent);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Canceled.
								}
							}).show();
		}
	};

	public UpdateCheck(Activity activity) {
		mActivity = activity;
		APPNAME = activity.getString(R.string.app_name);
		DEVICE=android.os.Build.DEVICE;
		MODEL=android.os.Build.MODEL;
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		
		// Ties the first-run flag to the version. For example, an app name "App" with version code
		// 7 gives the key "App7", so the first-run branch runs again after each version change.
		FIRSTTIMETAG+=APPNAME+versionCode;
	}

	@Override
	public void run() {

		// The update check, then the donate dialog check

		if (isConnected()) {
			Log.i("UpdateCheck", "Started");

			// Load the preferences based on the APPNAME
			settings = mActivity.getSharedPreferences(APPNAME,
					Activity.MODE_PRIVATE);
			editor = settings.edit();

			// Load last update time
			lastUpdateTime = settings.getLong("lastUpdateTime",
					System.currentTimeMillis());

			// Load last time the donate dialog check ran
			lastDonateWeek = settings.getLong("lastDonateWeek",
					System.currentTimeMillis());

			// Check if this is the first time this application runs
			firstTime = settings.getBoolean(FIRSTTIMETAG, true);
			// On the first run of this version, this stores the device id and resets both timers
			// to now. That delays the first update check by a day and the first dialog by five
			// days.
			if (firstTime) {

				// Load the android id - unique identifier
				Android_ID = Settings.System.getString(
						mActivity.getContentResolver(),
						Settings.System.ANDROID_ID);

				// Write back the Android ID
				editor.putString(UIDTAG, Android_ID).commit();

				// Update the FIRSTTIME id in order to have only one check for
				// the first time
				editor.putBoolean(FIRSTTIMETAG, false).commit();

				// Write back the current system timestamp so the next checks
				// start counting from now
				lastDonateWeek = System.currentTimeMillis();
				lastUpdateTime = System.currentTimeMillis();
				editor.putLong("lastDonateWeek", lastUpdateTime).commit();
				editor.putLong("lastUpdateTime", lastUpdateTime).commit();
				Log.i("UpdateCheck", "FirstTime!");
			}

			// Load the unique id ( in both cases )
			Android_ID = settings.getString(UIDTAG, "");

			// 24*60*60*1000 is 86,400,000 ms, one day. With a last check at time T, the next one
			// starts only after T + 86,400,000.
			if (lastUpdateTime + 24 * 60 * 60 * 1000 < System
					.currentTimeMillis()) {
				checkUpdate.start();
				lastUpdateTime = System.currentTimeMillis();
				if (editor != null)
					editor.putLong("lastUpdateTime", lastUpdateTime).commit();
			}
		}
		checkDonateDialog(mActivity);
	}

	/**
	 * Storing 1 puts the saved time far in the past, so the next connected run shows the support
	 * dialog.
	 */
	public static void resetDonateTimer() {
		if (editor != null)
			editor.putLong("lastDonateWeek", 1).commit();
		else {
			Log.w("UpdateCheck", "EDITOR ++ NULL    !!!!!");
		}
	}

	private void checkDonateDialog(Activity activity) {
		if (isConnected()
				&& lastDonateWeek + 5 * 24 * 60 * 60 * 1000 < System
						.currentTimeMillis()) {

			// Update the lastDonateWeek variable
			lastDonateWeek = System.currentTimeMillis();

			// Hold the time for the next 5 days
			if (editor != null) {  
			        editor.putLong("lastDonateWeek", lastDonateWeek).commit();  
			    } else {  
			        Log.w("UpdateCheck", "EDITOR ++ NULL    !!!!!");  
			    }

			String urlArguments="app="+APPNAME+"&version="+versionCode+"&device="+DEVICE+"&model="+MODEL;
			
			// Show the dialog
			SupportUsDialog.showSupportUsDialog(activity,urlArguments);
		}
	}

	
	/**
	 * Returns the text between the first startString and the next endString after it, or null if
	 * either is missing. For example, "a[b]c" with "[" and "]" gives "b", or "[b" when
	 * includeStartString is true. includeStartString is unboxed, so it must not be null.
	 */
	public static String returnSubsting(String text, String startString,
			String endString, Boolean includeStartString) {
		// Get the starting index
		int findStart = text.indexOf(startString);
		if (findStart >= 0) {
			if (!includeStartString)
				findStart = findStart + startString.length();

			// Get the ending index
			int findEnd = text.indexOf(endString, findStart);
			if (findEnd >= 0) {

				return text.substring(findStart, findEnd);
			}
		}
		return null;
	}
	
	/**
	 * Returns true only when the active network is in the CONNECTED state. No active network, or a
	 * missing connectivity service (the caught NullPointerException), gives false.
	 */
	private boolean isConnected() {

		ConnectivityManager cm = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
				return true;
			else
				return false;
		} catch (NullPointerException ex) {
			return false;
		}
	}

}
