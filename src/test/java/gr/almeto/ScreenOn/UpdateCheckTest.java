/*
 * Robolectric tests of the launch-time update check and support dialog, driven by the times stored
 * in the ScreenOn preferences. Update tests serve a versions file from a local UpdateServer and
 * route plain HTTP through it with the JVM proxy properties, then wait on the main looper for the
 * Update Available dialog. Support tests push the last dialog time six days back and inspect the
 * static SupportUsDialog.dialogDonate. setUp clears that field because it outlives each launch.
 * tearDown stops the server and clears the proxy so later tests don't use it.
 */
package gr.almeto.ScreenOn;

import static gr.almeto.ScreenOn.ScreenOnLauncher.idleUntil;
import static gr.almeto.ScreenOn.ScreenOnLauncher.launch;
import static gr.almeto.ScreenOn.ScreenOnLauncher.preparePhone;
import static gr.almeto.ScreenOn.ScreenOnTest.shownAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * One day is 86,400,000 ms; the L suffix makes the product a long.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private HttpServer server;

	@Before
	public void setUp() {
		preparePhone();
		// The static field keeps its value across tests in the same JVM, so it is cleared for the
		// waits below to see only this test's dialog.
		SupportUsDialog.dialogDonate = null;
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		// These properties are JVM-wide, so leaving them set would route every later request to a
		// stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Stores the times of the last update check and support dialog, as an earlier run left them. */
	private static void lastRun(long updateCheck, long supportDialog) {
		RuntimeEnvironment.getApplication().getSharedPreferences("ScreenOn", Activity.MODE_PRIVATE).edit()
				.putBoolean("ScreenOn1", false)
				.putLong("lastUpdateTime", updateCheck)
				.putLong("lastDonateWeek", supportDialog)
				.commit();
	}

	private void serveVersions(Path versions) throws Exception {
		// Port 0 lets the system choose a free port, which is then read back from getAddress.
		server = UpdateServer.start(0, versions);
		// With the proxy set, plain HTTP requests to any host reach the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static boolean updateShows() {
		AlertDialog dialog = shownAlert();
		// String.valueOf turns a null title into "null", so a dialog without a title simply
		// doesn't match.
		return dialog != null && "Update Available".equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	@Test
	public void newerVersionShowsUpdateAvailableWhoseYesOpensTheMarket() throws Exception {
		serveVersions(Paths.get("stubs/server/updates/versions.properties"));
		// The update check ran two days ago and the support dialog was just shown, so only the
		// update check is due.
		lastRun(System.currentTimeMillis() - 2 * DAY, System.currentTimeMillis());
		ScreenOn activity = launch().get();

		assertTrue(idleUntil(UpdateCheckTest::updateShows, 5000));
		shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:\"Sample Publisher\"", market.getDataString());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		Path versions = Files.createTempFile("versions", ".properties");
		// This serves the same version the app reports (version=1 also appears in the support
		// URL), so no update is offered.
		Files.writeString(versions, "gr.almeto.ScreenOn=1\n");
		serveVersions(versions);
		lastRun(System.currentTimeMillis() - 2 * DAY, System.currentTimeMillis());
		launch();
		// False is expected, so this waits the full 1.5 s before concluding.
		assertFalse(idleUntil(UpdateCheckTest::updateShows, 1500));
	}

	private static WebView findWebView(View view) {
		// A depth-first search through the view tree that returns the first WebView found.
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void supportDialogLoadsTheAppsPageAndShowsOnceItHasLoaded() throws Exception {
		// The update check is fresh and the support dialog is six days old, so only the support
		// dialog is due.
		lastRun(System.currentTimeMillis(), System.currentTimeMillis() - 6 * DAY);
		launch();
		idleUntil(() -> SupportUsDialog.dialogDonate != null, 5000);

		WebView page = findWebView(SupportUsDialog.dialogDonate.getWindow().getDecorView());
		String url = "https://apps.example/applications.php?app=ScreenOn&version=1&device=" + Build.DEVICE
				+ "&model=" + Build.MODEL;
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// The dialog stays hidden until its page has finished loading.
		assertFalse(SupportUsDialog.dialogDonate.isShowing());
		// Robolectric loads nothing, so the client's finish callback is called by hand.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertTrue(SupportUsDialog.dialogDonate.isShowing());
		long shown = RuntimeEnvironment.getApplication().getSharedPreferences("ScreenOn", Activity.MODE_PRIVATE)
				.getLong("lastDonateWeek", 0);
		// Showing the dialog stores the current time as lastDonateWeek, within a day of now.
		assertTrue(shown > System.currentTimeMillis() - DAY);
	}

	@Test
	public void supportDialogShownAgainBelongsToTheNewScreenAndHoldsOnePage() throws Exception {
		lastRun(System.currentTimeMillis(), System.currentTimeMillis() - 6 * DAY);
		launch();
		assertTrue(idleUntil(() -> SupportUsDialog.dialogDonate != null, 5000));
		// The times are reset so the second launch finds the support dialog due again.
		lastRun(System.currentTimeMillis(), System.currentTimeMillis() - 6 * DAY);
		ScreenOn second = launch().get();
		// The dialog's context is a wrapper whose base context must be the second activity, not
		// the first.
		assertTrue(idleUntil(() -> ((ContextWrapper) SupportUsDialog.dialogDonate.getContext()).getBaseContext() == second, 5000));
		ViewGroup content = (ViewGroup) SupportUsDialog.dialogDonate.findViewById(android.R.id.content);
		// One child means the page was not added a second time.
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void returnSubstingGivesTheTextBetweenMarkersOrNull() {
		// Markers are left out by default, while true keeps the start marker, as in "[b".
		assertEquals("b", UpdateCheck.returnSubsting("a[b]c", "[", "]", false));
		assertEquals("[b", UpdateCheck.returnSubsting("a[b]c", "[", "]", true));
		// Null is returned when either marker is missing.
		assertNull(UpdateCheck.returnSubsting("a[b c", "[", "]", false));
		assertNull(UpdateCheck.returnSubsting("ab]c", "[", "]", false));
	}
}
