package gr.almeto.ScreenOn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * What the device tells about apps: the installed ones, the running ones, and whether
 * ScreenOnService runs.
 */
public class ApplicationInfo {
	private Context mContext;

	public ApplicationInfo(Context context) {
		mContext = context;
	}

	/** Every installed app, with its label, package name and icon. */
	public static ArrayList<PInfo> getInstalledApps(Context context) {
		PackageManager pm = context.getPackageManager();
		ArrayList<PInfo> apps = new ArrayList<PInfo>();
		for (PackageInfo p : pm.getInstalledPackages(0)) {
			apps.add(new PInfo(p.applicationInfo.loadLabel(pm).toString(), p.packageName,
					p.applicationInfo.loadIcon(pm)));
		}
		return apps;
	}

	/**
	 * Matches by full class name, so moving or renaming ScreenOnService changes the answer to
	 * false.
	 */
	public static boolean getifServiceIsRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the match is never cut off by a
		// limit.
		for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
			if (ScreenOnService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** The package names of the running app processes: the keys that the list stores for apps. */
	public ArrayList<String> getRunningAppsNames() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<String> names = new ArrayList<String>();
		for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
			// The process name is taken as the package name. The two agree only for processes
			// named after their package.
			names.add(process.processName);
		}
		return names;
	}
}
