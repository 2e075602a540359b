/*
 * Checks that adjustTextSize shrinks a TextView's text until it fits half its natural width,
 * without shrinking it too far.
 */
package app.util;

import static org.junit.Assert.*;

import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Text measuring needs real graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewUtilTest {
	@Test
	public void adjustTextSizeShrinksALongTextToTheWidth() {
		TextView view = new TextView(RuntimeEnvironment.getApplication());
		view.setText("a rather long leaderboard title");
		float size = view.getTextSize();
		float width = view.getPaint().measureText(view.getText().toString());
		// The limit is half the measured width of the text, so the size has to drop; the last
		// assertion requires it to stay above a third of the original.
		TextViewUtil.adjustTextSize(view, TypedValue.COMPLEX_UNIT_PX, size, width / 2);
		assertTrue(view.getPaint().measureText(view.getText().toString()) <= width / 2);
		assertTrue(view.getTextSize() > size / 3);
	}
}
