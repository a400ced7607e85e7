// Stand-in for the library com.wx.wheelview (not served by any registry here), written from the
// callers in this tree: only the members they use.
package com.wx.wheelview.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * One row of a wheel: a centred line of text.
 */
public class WheelItem extends FrameLayout {

    private final TextView mText;

    public WheelItem(Context context) {
        super(context);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setSingleLine(true);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    TextView getTextView() {
        return mText;
    }
}
