package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.ValteVik.RMNetwork.R;

import java.io.File;

public class ImageUtil {
	/**
	 * The decoded image, or null when the file can't be read as one.
	 */
	public static Bitmap createImageFromFile(String filename) {
		// A missing or unreadable file returns null here; decodeFile also returns null for data it
		// can't decode.
		if (!new File(filename).canRead())
			return null;
		return BitmapFactory.decodeFile(filename);
	}

	public static void setImageNation(Context context, Activity activity, int viewId, int nation) {
		// The view must be an ImageView, or the cast throws.
		setNation(context, (ImageView) activity.findViewById(viewId), nation);
	}

	public static void setImageNation(Context context, View parent, int viewId, int nation) {
		setNation(context, (ImageView) parent.findViewById(viewId), nation);
	}

	/**
	 * Shows the flag drawable named by the nation's two-letter code ("do" is do1, as "do" can't
	 * name a resource), flag_none when there is none.
	 */
	static void setNation(Context context, ImageView view, int nation) {
		String code = StringUtil.getNationCode(nation);
		if (code.equals("do"))
			code = "do1";
		// getIdentifier returns 0 when no drawable has that name, hence the fallback below.
		int resId = context.getResources().getIdentifier(code, "drawable", context.getPackageName());
		view.setImageResource(resId != 0 ? resId : R.drawable.flag_none);
	}
}
