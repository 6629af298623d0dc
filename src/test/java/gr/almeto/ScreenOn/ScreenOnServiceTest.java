/*
 * Checks under Robolectric that a running ScreenOnService holds the wake lock exactly while a
 * stored condition is met: a stored app in the process list, a charging or full battery, or a
 * ringing or off-hook call. The test checks rows through the activity, turns on the service switch
 * and creates the service that was asked for. It then changes shadow state and waits on the main
 * looper until the lock matches. Destroying the service at the end must release the lock.
 */
package gr.almeto.ScreenOn;

import static gr.almeto.ScreenOn.ScreenOnLauncher.idleUntil;
import static gr.almeto.ScreenOn.ScreenOnLauncher.launch;
import static gr.almeto.ScreenOn.ScreenOnLauncher.startRequestedService;
import static gr.almeto.ScreenOn.ScreenOnTest.CAMERA;
import static gr.almeto.ScreenOn.ScreenOnTest.click;
import static gr.almeto.ScreenOn.ScreenOnTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenOnServiceTest {

	private static boolean lockHeld() {
		// Only the most recently created wake lock is examined; null means none was ever made,
		// which counts as not held.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld();
	}

	/**
	 * Waits for the service's polls, which begin 5 s after its start and run every screen-off
	 * timeout less 10 ms, to reach the state.
	 */
	private static void awaitLock(boolean held) throws InterruptedException {
		// idleUntil returns quietly on timeout, so the assertion that follows is what fails the
		// test.
		idleUntil(() -> lockHeld() == held, 8000);
		assertEquals(held, lockHeld());
	}

	private static void battery(Context context, int status) throws InterruptedException {
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", status));
		// Idling the main looper delivers the broadcast to the registered receivers now, not at
		// some later point.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityManager.RunningAppProcessInfo process(String name) {
		// The name is used as the process name, which is what ApplicationInfo.getRunningAppsNames
		// reports.
		return new ActivityManager.RunningAppProcessInfo(name, 1, new String[] {name});
	}

	@Test
	public void wakeLockFollowsStoredEntriesWhileTheServiceRuns() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A 60 ms timeout makes the polls run every 50 ms (60 less 10), so each state change below
		// is seen well inside the 8 s wait.
		Settings.System.putString(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, "60");
		install(CAMERA, "Camera");
		ScreenOn activity = launch().get();
		click(activity, "An Active Call");
		click(activity, "On Charge");
		click(activity, CAMERA);
		activity.findViewById(R.id.CheckBox01).performClick();
		long starting = System.currentTimeMillis();
		ServiceController<ScreenOnService> service = startRequestedService();
		// Creating and starting the service must return within 2 s, or the main thread would
		// stall.
		assertTrue("the service start holds the main thread", System.currentTimeMillis() - starting < 2000);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		TelephonyManager phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
		// No condition holds yet (no camera process, no charge event, idle call), so the lock must
		// be free.
		awaitLock(false);

		// The app's own process stays in the list; only the camera process toggles.
		shadowOf(am).setProcesses(Arrays.asList(process(app.getPackageName()), process(CAMERA)));
		awaitLock(true);
		shadowOf(am).setProcesses(Arrays.asList(process(app.getPackageName())));
		awaitLock(false);

		battery(service.get(), BatteryManager.BATTERY_STATUS_CHARGING);
		awaitLock(true);
		battery(service.get(), BatteryManager.BATTERY_STATUS_DISCHARGING);
		awaitLock(false);
		battery(service.get(), BatteryManager.BATTERY_STATUS_FULL);
		awaitLock(true);
		// NOT_CHARGING counts as off, unlike FULL.
		battery(service.get(), BatteryManager.BATTERY_STATUS_NOT_CHARGING);
		awaitLock(false);
		battery(service.get(), BatteryManager.BATTERY_STATUS_CHARGING);
		awaitLock(true);
		battery(service.get(), BatteryManager.BATTERY_STATUS_UNKNOWN);
		awaitLock(false);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		awaitLock(true);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		awaitLock(false);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// The test ends with the lock held, so the destroy below must release it.
		awaitLock(true);

		service.destroy();
		if (lockHeld()) {
			fail("the wake lock outlives the service");
		}
	}
}
