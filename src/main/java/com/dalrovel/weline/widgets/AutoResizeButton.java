package com.dalrovel.weline.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

/**
 * Button whose text shrinks, from the size it was created with, until the label fits on one line
 * inside the button. The fit is redone when the size, the text or the padding changes.
 */
public class AutoResizeButton extends Button {

    static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;
    private float minTextSize;
    private boolean needsResize = true;

    public AutoResizeButton(Context context) {
        super(context);
        init();
    }

    public AutoResizeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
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
            float size = fitTextSize(this, right - left, bottom - top, maxTextSize, minTextSize);
            if (size != getTextSize())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * The largest size from max down to min at which the view's text fits one line inside a view
     * of the given size, less its paddings.
     */
    static float fitTextSize(TextView view, int viewWidth, int viewHeight, float max, float min) {
        int width = viewWidth - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        int height = viewHeight - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();

        CharSequence text = view.getText();
        TransformationMethod method = view.getTransformationMethod();
        if (method != null)
            text = method.getTransformation(text, view);
        if (text == null || text.length() == 0 || width <= 0 || height <= 0)
            return max;
        String label = text.toString();

        TextPaint paint = new TextPaint(view.getPaint());
        float size = max;
        while (size > min) {
            paint.setTextSize(size);
            Paint.FontMetrics fm = paint.getFontMetrics();
            if (paint.measureText(label) <= width && fm.descent - fm.ascent <= height)
                break;
            size -= 1;
        }
        return Math.max(size, min);
    }
}
