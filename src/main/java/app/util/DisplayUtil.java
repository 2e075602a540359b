/*
 * Converts dp to whole pixels, with 10 dp at density 1.5 giving 15, and tests whether the first
 * locale is Korean.
 */
package app.util;

import android.content.Context;

public class DisplayUtil {
	public static int PixelFromDP(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isKorean(Context context) {
		return "ko".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}
}
