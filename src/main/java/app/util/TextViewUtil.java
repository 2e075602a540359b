/*
 * Small TextView helpers: shrinking text until it fits a width, and setting text or color on a
 * view found by id, with string-resource variants.
 */
package app.util;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

public class TextViewUtil {
	/**
	 * Each pass cuts the size to nine tenths and remeasures with the view's Paint, which
	 * setTextSize updates: 20 becomes 18, then 16.2, until the text is no wider than maxWidth.
	 */
	static public void adjustTextSize(TextView tv, int applyDimension, float textSize, float maxWidth) {
		tv.setTextSize(applyDimension, textSize);
		if(maxWidth == 0.0f) return; // Use Default Size
		
		Paint paint = tv.getPaint();
		float currSize = textSize;
		float textWidth = paint.measureText(tv.getText().toString());
		while(textWidth > maxWidth) {
			currSize = currSize * 9 / 10;
			tv.setTextSize(applyDimension, currSize);
			textWidth = paint.measureText(tv.getText().toString());
		}
	}
	
	static public void setText(View parent, int resId, String text) {
		TextView tv = (TextView) parent.findViewById(resId);
		if(null != tv) tv.setText(text);
	}

	static public void setText(Activity parent, int resId, String text) {
		TextView tv = (TextView) parent.findViewById(resId);
		if(null != tv) tv.setText(text);
	}
	
	static public void setText(Activity parent, View currentView, int resId, int strId) {
		String text = parent.getResources().getString(strId);
		TextViewUtil.setText(currentView, resId, text);
	}
	
	static public void setText(Activity parent, int resId, int strId) {
		String text = parent.getResources().getString(strId);
		TextViewUtil.setText(parent, resId, text);
	}

	/**
	 * Unlike setText, there is no null check: resId must name a view in parent, or this throws
	 * NullPointerException.
	 */
	static public void setTextColor(View parent, int resId, int color) {
		TextView tv = (TextView) parent.findViewById(resId);
		tv.setTextColor(color);
	}

	static public void setTextColor(Activity parent, int resId, int color) {
		TextView tv = (TextView) parent.findViewById(resId);
		tv.setTextColor(color);
	}
}
