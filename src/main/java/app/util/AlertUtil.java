/*
 * Shows a titled message with a single OK button on the given activity, building the dialog with
 * AlertDialog.Builder and displaying it at once.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertUtil {
	public static void showAlertOK(Activity activity, String title, String message) {
		showAlertOK(activity, title, message, null);
	}

	/**
	 * An alert with one OK button; a null listener just closes it.
	 */
	public static void showAlertOK(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		// show() creates and displays the dialog in one step; the dialog isn't returned, so
		// callers can't dismiss it themselves.
		builder.show();
	}
}
