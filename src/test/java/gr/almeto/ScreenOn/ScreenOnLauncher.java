package gr.almeto.ScreenOn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric stands in for the phone. It gives the device a screen-off timeout (the
 * network Robolectric already has), launches ScreenOn from the manifest's launcher intent, creates
 * the ScreenOnService that ScreenOn asked Android to start, and prints what is on the screen.
 * Run it with {@code mvn -q test -Dtest=ScreenOnLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenOnLauncher {

	/** What a phone has and Robolectric leaves unset. */
	static void preparePhone() {
		Context context = RuntimeEnvironment.getApplication();
		// The timeout is in milliseconds, stored as a string: 30000 is 30 s. The service then
		// polls every 29990 ms.
		Settings.System.putString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, "30000");
	}

	/** Launches the activity of the manifest's launcher intent and waits for its list. */
	@SuppressWarnings("unchecked")
	static ActivityController<ScreenOn> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest, so a launcher activity other than ScreenOn fails at
		// the first get().
		Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<ScreenOn> controller = (ActivityController<ScreenOn>) Robolectric.buildActivity(start, intent).setup();
		// The adapter is set only after work on other threads, so wait up to 5 s for it.
		idleUntil(() -> controller.get().getListView().getAdapter() != null, 5000);
		return controller;
	}

	/** Runs the main looper, for up to the time given, until the app's other threads make it true. */
	static boolean idleUntil(BooleanSupplier done, int millis) throws InterruptedException {
		// Each 10 ms step sleeps so other threads progress, then runs what they posted to the main
		// looper. A 5000 ms wait is at most 500 steps.
		for (int waited = 0; waited < millis && !done.getAsBoolean(); waited += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more so a state reached on the last step still counts; false means the time
		// ran out.
		return done.getAsBoolean();
	}

	/** Creates the ScreenOnService that the app asked to start, as Android does, or gives null. */
	static ServiceController<ScreenOnService> startRequestedService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		// getNextStartedService takes the intent off the queue; if another service was asked for
		// first, this gives null.
		if (started == null || !ScreenOnService.class.getName().equals(started.getComponent().getClassName())) {
			return null;
		}
		// No flags and start id 1, as for a first start.
		return Robolectric.buildService(ScreenOnService.class, started).create().startCommand(0, 1);
	}

	/** The row's checkbox: the adapter replaces its id by the row's position. */
	static CheckBox rowCheckbox(View row) {
		// Found by child index 2 because the id is overwritten. Reordering the row layout breaks
		// this.
		return (CheckBox) ((ViewGroup) row).getChildAt(2);
	}

	@Test
	public void start() throws Exception {
		preparePhone();
		ScreenOn activity = launch().get();
		ServiceController<ScreenOnService> service = startRequestedService();

		CheckBox serviceSwitch = (CheckBox) activity.findViewById(R.id.CheckBox01);
		System.out.println("[" + (serviceSwitch.isChecked() ? "x" : " ") + "] " + serviceSwitch.getText());
		System.out.println("(" + ((Button) activity.findViewById(R.id.Button01)).getText() + ")");
		ListAdapter rows = activity.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, activity.getListView());
			System.out.println("[" + (rowCheckbox(row).isChecked() ? "x" : " ") + "] "
					+ ((TextView) row.findViewById(R.id.GeneralText1)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.GeneralText2)).getText());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
				View title = alert.getCustomTitleView();
				System.out.println("Dialog: " + (title instanceof TextView ? ((TextView) title).getText() : alert.getTitle())
						+ "\n  " + alert.getMessage());
			}
		}
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(nm).getAllNotifications()) {
			System.out.println("Notification: " + notification.tickerText);
		}
		if (service != null) {
			// Gives the service's own threads time to log before the logs are printed.
			Thread.sleep(100);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.startsWith("Screen")) {
				System.out.println("log " + item.tag + ": " + item.msg);
			}
		}
		if (service != null) {
			// Destroying ends the service's polling so it does not run past the test.
			service.destroy();
		}
	}
}
