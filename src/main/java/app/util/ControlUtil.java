package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public class ControlUtil {
	/**
	 * Only the latest dialog is kept, and setExitOnClickListener works on it, so getExitDialog
	 * must run first.
	 */
	static Dialog exitDialog;

	/**
	 * A dialog of its own style showing layoutId; setExitOnClickListener then joins its OK and
	 * Cancel buttons to the activity.
	 */
	public static Dialog getExitDialog(Activity activity, int layoutId, int styleId, int okId, int cancelId) {
		exitDialog = new Dialog(activity, styleId);
		exitDialog.setContentView(layoutId);
		return exitDialog;
	}

	/**
	 * The last exit dialog's OK and Cancel reach the activity's onClick.
	 */
	public static void setExitOnClickListener(Activity activity, int okId, int cancelId) {
		// Throws ClassCastException unless the activity implements View.OnClickListener.
		View.OnClickListener listener = (View.OnClickListener) activity;
		exitDialog.findViewById(okId).setOnClickListener(listener);
		exitDialog.findViewById(cancelId).setOnClickListener(listener);
	}
}
