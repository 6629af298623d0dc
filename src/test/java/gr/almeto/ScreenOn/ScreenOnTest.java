/*
 * Robolectric tests of the ScreenOn activity as a user sees it. They cover the list of conditions
 * followed by installed apps, row checks kept in DatabaseScreenOn, the service switch and its
 * notification, the options menu, and the help and first-run dialogs. setUp sets the screen-off
 * timeout and installs two fake apps before each test, and each test launches through
 * ScreenOnLauncher.launch. Static helpers find rows by stored key, click or read a row's checkbox,
 * build and pick menu items, and read the database. ScreenOnServiceTest reuses install, click and
 * CAMERA.
 */
package gr.almeto.ScreenOn;

import static gr.almeto.ScreenOn.ScreenOnLauncher.launch;
import static gr.almeto.ScreenOn.ScreenOnLauncher.preparePhone;
import static gr.almeto.ScreenOn.ScreenOnLauncher.rowCheckbox;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreenOnTest {
	/**
	 * Package names are the keys stored for app rows, so the tests find app rows by them.
	 */
	static final String CAMERA = "com.example.camera";
	static final String NOTES = "com.example.notes";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This runs before every test, so each launch sees a screen-off timeout and the two fake
		// apps.
		preparePhone();
		install(CAMERA, "Camera");
		install(NOTES, "Notes");
	}

	static void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Fully qualified, because the project's own ApplicationInfo class has the same simple
		// name.
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// loadLabel in ApplicationInfo.getInstalledApps reads this label back.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static ArrayList<String> stored() {
		// A separate helper over the same database file reads what the activity stored.
		DatabaseScreenOn db = new DatabaseScreenOn(RuntimeEnvironment.getApplication());
		db.open();
		ArrayList<String> names = db.getAllApplicationsNames();
		db.close();
		// The query order is not fixed, so expectations are written sorted. For example, "An
		// Active Call" comes before "On Charge", which comes before "com.example.camera", since
		// uppercase letters sort before lowercase.
		Collections.sort(names);
		return names;
	}

	static View row(ScreenOn activity, int position) {
		// A null convertView builds a fresh view, so it reflects the item's current checked state.
		return activity.getListView().getAdapter().getView(position, null, activity.getListView());
	}

	static int position(ScreenOn activity, String key) {
		ListAdapter rows = activity.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched on text2, the stored key, because an app's title can differ from
			// its label.
			if (key.equals(((TestList1Item) rows.getItem(i)).getText2())) {
				return i;
			}
		}
		// Throwing here fails the calling test with the missing key.
		throw new AssertionError("no row " + key);
	}

	static void click(ScreenOn activity, String key) {
		// The click goes to the checkbox the adapter wired for this position, which is the path
		// that updates storage.
		rowCheckbox(row(activity, position(activity, key))).performClick();
	}

	static boolean checked(ScreenOn activity, String key) {
		return rowCheckbox(row(activity, position(activity, key))).isChecked();
	}

	/** Builds the options menu as Android does before the first choice. */
	static Menu optionsMenu(ScreenOn activity) {
		// RoboMenu lets onCreateOptionsMenu add real items whose titles and icons can be read
		// back.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	static MenuItem choose(ScreenOn activity, Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by title text, so renaming a menu entry means changing these
			// tests.
			if (title.equals(menu.getItem(i).getTitle())) {
				// The handler is called directly, as a tap on the item would.
				activity.onOptionsItemSelected(menu.getItem(i));
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The last alert dialog on the screen, the progress dialog aside. */
	static AlertDialog shownAlert() {
		AlertDialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is a subclass of AlertDialog, so it is left out explicitly; the last
			// showing match wins.
			if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				shown = (AlertDialog) dialog;
			}
		}
		return shown;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void closeDown(ActivityController<ScreenOn> controller) {
		// The full teardown lets a later launch in the same test start a new activity from stored
		// state.
		controller.pause().stop().destroy();
	}

	@Test
	public void mainScreenListsConditionsThenAppsWithStoredChecks() throws Exception {
		DatabaseScreenOn db = new DatabaseScreenOn(app);
		db.open();
		db.insertTitle(NOTES);
		db.close();

		ScreenOn activity = launch().get();

		// The progress dialog was shown while the list loaded and must be gone once the adapter is
		// set.
		Dialog progress = ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().orElse(null);
		assertNotNull(progress);
		assertFalse(progress.isShowing());
		assertEquals("Help me!", ((TextView) activity.findViewById(R.id.Button01)).getText().toString());
		assertFalse(((CheckBox) activity.findViewById(R.id.CheckBox01)).isChecked());
		// The two condition rows come first, at positions 0 and 1, before any app.
		assertEquals("An Active Call", ((TestList1Item) activity.getListView().getAdapter().getItem(0)).getText1());
		assertEquals("On Charge", ((TestList1Item) activity.getListView().getAdapter().getItem(1)).getText1());
		View camera = row(activity, position(activity, CAMERA));
		// The title is "Camera - Gallery", not the installed label "Camera", while the key line
		// shows the package name.
		assertEquals("Camera - Gallery", ((TextView) camera.findViewById(R.id.GeneralText1)).getText().toString());
		assertEquals(CAMERA, ((TextView) camera.findViewById(R.id.GeneralText2)).getText().toString());
		assertNotNull(((ImageView) camera.findViewById(R.id.GeneralImageLeft)).getDrawable());
		assertFalse(rowCheckbox(camera).isChecked());
		// NOTES was stored before launch, so its row starts checked from the database.
		assertTrue(checked(activity, NOTES));
		assertFalse(checked(activity, "On Charge"));
	}

	@Test
	public void checkingRowsStoresTheirKeysAcrossRelaunchAndResume() throws Exception {
		ActivityController<ScreenOn> first = launch();
		click(first.get(), "On Charge");
		click(first.get(), CAMERA);
		// "On Charge" sorts before "com.example.camera" because 'O' sorts before 'c'.
		assertEquals(Arrays.asList("On Charge", CAMERA), stored());
		// A second click unchecks the row and deletes its key.
		click(first.get(), "On Charge");
		assertEquals(Arrays.asList(CAMERA), stored());
		closeDown(first);

		ActivityController<ScreenOn> second = launch();
		assertTrue(checked(second.get(), CAMERA));
		assertFalse(checked(second.get(), "On Charge"));

		// After a pause and resume, clicks must still reach storage.
		second.pause().resume();
		click(second.get(), "An Active Call");
		assertEquals(Arrays.asList("An Active Call", CAMERA), stored());
	}

	@Test
	public void serviceSwitchStartsAndStopsTheServiceAndStoresTheChoice() throws Exception {
		ActivityController<ScreenOn> controller = launch();
		CheckBox serviceSwitch = (CheckBox) controller.get().findViewById(R.id.CheckBox01);

		serviceSwitch.performClick();
		assertEquals(ScreenOnService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Notification notification = shadowOf(notifications()).getNotification(133152);
		assertEquals("ScreenOn is Active", notification.tickerText.toString());
		assertEquals(ScreenOn.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The choice is kept in the default shared preferences under ScreenOnSERVICERUN.
		assertTrue(preferences().getBoolean("ScreenOnSERVICERUN", false));

		serviceSwitch.performClick();
		assertEquals(ScreenOnService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stopping the service also removes its notification.
		assertEquals(0, shadowOf(notifications()).size());
		assertFalse(preferences().getBoolean("ScreenOnSERVICERUN", true));
		closeDown(controller);
	}

	@Test
	public void launchBringsTheServiceInLineWithTheStoredChoice() throws Exception {
		// A stored "on" makes launch check the switch, start the service and post one
		// notification.
		preferences().edit().putBoolean("ScreenOnSERVICERUN", true).commit();
		ActivityController<ScreenOn> on = launch();
		assertTrue(((CheckBox) on.get().findViewById(R.id.CheckBox01)).isChecked());
		assertEquals(ScreenOnService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(notifications()).size());
		closeDown(on);

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ScreenOnService.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The service is reported as running through ActivityManager, which
		// ApplicationInfo.getifServiceIsRunning reads, while the stored choice is off. Launch must
		// therefore stop it and start nothing.
		shadowOf(am).setServices(Arrays.asList(running));
		preferences().edit().putBoolean("ScreenOnSERVICERUN", false).commit();
		launch();
		assertEquals(ScreenOnService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(notifications()).size());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void uncheckAllClearsRowsAndDatabase() throws Exception {
		ScreenOn activity = launch().get();
		click(activity, "An Active Call");
		click(activity, NOTES);
		// Uncheck All must clear both the database and the checkboxes of the shown rows.
		choose(activity, optionsMenu(activity), "Uncheck All");
		assertEquals(Arrays.asList(), stored());
		assertFalse(checked(activity, "An Active Call"));
		assertFalse(checked(activity, NOTES));
	}

	@Test
	public void showNotificationTogglesPreferenceIconAndNotification() throws Exception {
		ScreenOn activity = launch().get();
		Menu menu = optionsMenu(activity);

		// The first choice turns the setting off, and the same item object is checked for its new
		// icon.
		MenuItem item = choose(activity, menu, "Show Notification");
		assertFalse(preferences().getBoolean("showNotification", true));
		// The icon is compared by the resource id it was created from.
		assertEquals(android.R.drawable.button_onoff_indicator_off, shadowOf(item.getIcon()).getCreatedFromResId());
		assertEquals(0, shadowOf(notifications()).size());

		choose(activity, menu, "Show Notification");
		assertTrue(preferences().getBoolean("showNotification", false));
		assertEquals(android.R.drawable.button_onoff_indicator_on, shadowOf(item.getIcon()).getCreatedFromResId());
		// Turning the setting back on posts the notification again, even though the service switch
		// was never touched.
		assertEquals("ScreenOn is Active", shadowOf(notifications()).getNotification(133152).tickerText.toString());
	}

	@Test
	public void helpButtonAndMenuShowTheHelpDialog() throws Exception {
		ScreenOn activity = launch().get();
		activity.findViewById(R.id.Button01).performClick();
		assertHelpShown();
		// The button click is also logged under its own tag.
		assertTrue(ShadowLog.getLogsForTag("LocalyticsSession").stream()
				.anyMatch(log -> log.msg.contains("clickHelpButton")));

		// Dismissing first leaves the menu's dialog as the only showing alert for assertHelpShown.
		shownAlert().dismiss();
		choose(activity, optionsMenu(activity), "Help");
		assertHelpShown();
	}

	private void assertHelpShown() {
		AlertDialog dialog = shownAlert();
		assertTrue(dialog.isShowing());
		assertEquals("ScreenOn", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This application will keep the screen on"));
	}

	@Test
	public void appAutoSettingsShowsOnFirstConnectedLaunchAndFromTheMenu() throws Exception {
		ActivityController<ScreenOn> first = launch();
		// The neutral button opens the store page for the other app.
		assertAppAutoSettingsShown().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling lets the click's handler run and start the activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(first.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://market.android.com/details?id=com.pinapps.AppAutoSettings", store.getDataString());
		closeDown(first);

		ScreenOn second = launch().get();
		// The first-run dialog appears on the first launch only.
		assertNull(shownAlert());

		choose(second, optionsMenu(second), "App Auto Settings");
		assertAppAutoSettingsShown();
	}

	@Test
	public void noFirstRunDialogWithoutNetworkUntilALaterConnectedLaunch() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the first launch shows no first-run dialog and, as the later
		// launch shows, does not count it as shown.
		shadowOf(cm).setActiveNetworkInfo(null);
		closeDown(launch());
		assertNull(shownAlert());

		// reset restores the default connected network for the next launch.
		ShadowConnectivityManager.reset();
		launch();
		assertAppAutoSettingsShown();
	}

	private AlertDialog assertAppAutoSettingsShown() {
		AlertDialog dialog = shownAlert();
		assertTrue(dialog.isShowing());
		TextView title = (TextView) shadowOf(dialog).getCustomTitleView();
		assertEquals("App Auto Settings", title.getText().toString());
		// The mask keeps only the horizontal bits, since gravity can also carry vertical ones.
		assertEquals(Gravity.CENTER_HORIZONTAL, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(app.getString(R.string.appautosettings), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void exitFinishesTheActivity() throws Exception {
		ScreenOn activity = launch().get();
		choose(activity, optionsMenu(activity), "Exit");
		// Exit finishes the activity rather than only hiding it.
		assertTrue(activity.isFinishing());
	}
}
