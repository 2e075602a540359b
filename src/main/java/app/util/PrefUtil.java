/*
 * Reads, writes and wipes string values in a single private SharedPreferences file named by
 * PREF_NAME.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file.
 */
public class PrefUtil {
	static final String PREF_NAME = "RMNetwork";

	static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getStrValue(Context context, String key, String defaultValue) {
		return getPref(context).getString(key, defaultValue);
	}

	public static void setStrValue(Context context, String key, String value) {
		// commit() writes synchronously and returns whether it succeeded, but that result is
		// ignored here, as it is in clearAll.
		getPref(context).edit().putString(key, value).commit();
	}

	public static void clearAll(Context context) {
		getPref(context).edit().clear().commit();
	}
}
