/*
 * Seek bar that also draws its current progress as a number, in blue 24 dp text, centred across
 * the view near its top. onSizeChanged records the width that onDraw uses to place the text, so
 * the number stays centred after a resize.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.dalrovel.weline.R;
import com.dalrovel.weline.tools.Utils;

public class HintSeekBar extends SeekBar {

    private int w;
    private int h;
    private Paint paint;

    public HintSeekBar(Context context) {
        super(context);
        createPaint();
    }

    public HintSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createPaint();
    }

    public HintSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        createPaint();
    }

    private void createPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // With CENTER alignment, the x passed to drawText is the middle of the text rather than
        // its left edge.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Utils.dpToPx(getContext(), 24));
        paint.setStrokeWidth(4.0f);
        Resources res = getResources();
        // Guarded because getResources() can return null; the paint then keeps its default color.
        if (res != null) paint.setColor(res.getColor(R.color.blue));
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        int pr = getProgress();
        int max = getMax();

        double percent = (pr+0.0) / max;
        int hintX = (int)(w * percent);

        int hintY = c.getHeight() / 2;
        Rect bounds = new Rect();
        // Only the first character is measured. Its bounds height becomes the baseline y, so the
        // tops of the digits sit close to the top edge.
        paint.getTextBounds("" + pr, 0, 1, bounds);
        // For example, with a width of 400 px and a measured height of 30 px, the text is centred
        // at x = 200 with its baseline at y = 30.
        c.drawText("" + pr, w / 2, bounds.height(), paint);

    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w;
        this.h = h;
    }
}
