/*
 * Does the same as AutoResizeButton for a RadioButton: the text size caught at construction is the
 * ceiling, and the shared 8 sp minimum is the floor. After a layout that changed the size, or one
 * following a change of text or padding, the fit itself is delegated to
 * AutoResizeButton.fitTextSize.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

/**
 * RadioButton whose text shrinks, from the size it was created with, until the label fits on one
 * line inside the button. The fit is redone when the size, the text or the padding changes.
 */
public class AutoResizeRadioButton extends RadioButton {

    private float maxTextSize;
    private float minTextSize;
    private boolean needsResize = true;

    public AutoResizeRadioButton(Context context) {
        super(context);
        init();
    }

    public AutoResizeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, AutoResizeButton.MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        // maxTextSize is still 0 while the superclass constructor sets the text, so no layout is
        // requested before init has run.
        if (maxTextSize != 0)
            requestLayout();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if ((changed || needsResize) && maxTextSize != 0) {
            needsResize = false;
            float size = AutoResizeButton.fitTextSize(this, right - left, bottom - top, maxTextSize, minTextSize);
            // The size is set only when it differs, because setTextSize asks for another layout.
            if (size != getTextSize())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
