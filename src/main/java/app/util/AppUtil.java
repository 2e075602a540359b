package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {
	/**
	 * The manifest's versionName, "" when the package can't be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			// Flags 0 is enough, since versionName comes with the basic package info.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
