/*
 * Turns a SeekBar into a stepped picker with one step per string in the time array, and draws the
 * selected string centered at the top. Two battery images are painted at the left and right ends,
 * moved inward by the thumb offset. init sets up the string array and the step count. onDraw uses
 * the current progress as an index into that array and takes the view width from onSizeChanged.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.dalrovel.weline.R;

public class TimeSeekBar extends SeekBar {

    private String[] items;
    private Bitmap batteryRed, batteryGreen;
    private Paint paint;
    private Rect textRect;

    private int w, h;

    private int timeTextSize = 14;

    public TimeSeekBar(Context context) {
        super(context);
        init();
    }

    public TimeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attribute is read before init because init sets the paint's text size from
        // timeTextSize. Any failure while reading keeps the value 14.
        TypedArray a = null;

        try{
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimeSeekBar,0, 0);
            if(a != null) {
                // The text size comes in pixels and falls back to 14.
                timeTextSize = a.getDimensionPixelSize(R.styleable.TimeSeekBar_timeTextSize, timeTextSize);
            }
        } catch (Exception e) {
        } finally {
            if(a !=  null) {
                a.recycle();
            }
        }

        init();
    }

    private void init() {
        textRect = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(timeTextSize);

        batteryRed = BitmapFactory.decodeResource(getResources(), R.drawable.battery_red);
        batteryGreen = BitmapFactory.decodeResource(getResources(), R.drawable.battery_green);

        if(isInEditMode()) {
            items = new String[] {"1", "2", "3"};
        } else {
            final Resources res = getResources();

            if(res != null) {
                items = res.getStringArray(R.array.time);

                setProgress(0);
                // Example: five strings give max 4, so progress 0..4 indexes the array directly.
                setMax(items.length - 1);

                paint.setColor(res.getColor(R.color.gray));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int pos = getProgress();

        // Only the first character is measured, and its height becomes the text baseline, so the
        // top of the text sits near the view's top edge.
        paint.getTextBounds(items[pos], 0, 1, textRect);
        canvas.drawText(items[pos], w/2, textRect.height(), paint);

        canvas.drawBitmap(batteryRed, getThumbOffset(), 0, null);
        // The green image ends getThumbOffset() pixels from the right edge, mirroring the red one
        // on the left.
        canvas.drawBitmap(batteryGreen, w - batteryGreen.getWidth() - getThumbOffset(), 0, null);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // w sets the label's horizontal center and the position of the right-hand image.
        this.w = w;
        this.h = h;
    }

}
