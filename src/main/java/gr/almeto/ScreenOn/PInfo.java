/*
 * Built by ApplicationInfo.getInstalledApps from each PackageInfo. The final fields are set once
 * in the constructor and are then only read through the getters.
 */
package gr.almeto.ScreenOn;

import android.graphics.drawable.Drawable;

/** An installed app: its label, package name and icon. */
public class PInfo {
	private final String appname;
	private final String pname;
	private final Drawable icon;

	public PInfo(String appname, String pname, Drawable icon) {
		this.appname = appname;
		this.pname = pname;
		this.icon = icon;
	}

	public String getAppname() {
		return appname;
	}

	public String getPname() {
		return pname;
	}

	public Drawable getIcon() {
		return icon;
	}
}
