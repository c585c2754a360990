/*
 * Stand-in for the FlowTextView library (text flowing round images), which no registry serves.
 * A plain TextView that takes the calls ChannelInfoPopup makes: setText, setTextColor, and
 * setTextSize with a size in pixels.
 */
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FlowTextView extends TextView {
	public FlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setTextSize(float pixels) {
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
	}
}
