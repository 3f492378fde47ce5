/*
 * Holds the two thumbs as fractions of the track and turns them into values of the bounds' type
 * only when they are read. A touch-down picks the nearer thumb, each move drags it and notifies
 * the listener, and up or cancel releases it. The text row is drawn above a row as tall as a
 * thumb, and onMeasure and onDraw add up the same heights. The setters clamp and redraw but don't
 * call the listener.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalrovel.weline.R;

/**
 * Seek bar with two thumbs that pick a range between an absolute minimum and maximum. The values
 * are drawn above the thumbs, and the listener hears every change while a thumb is dragged.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int NONE = 0;
    private static final int MIN = 1;
    private static final int MAX = 2;

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    /**
     * The bounds as doubles, so every conversion works on them without unboxing.
     */
    private final double absoluteMin;
    private final double absoluteMax;

    // Thumb positions as fractions of the track, 0 at the left end and 1 at the right.
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;

    /**
     * The thumb following the finger; it is NONE between gestures, and it also picks which thumb
     * is drawn filled.
     */
    private int pressedThumb = NONE;

    private Paint paint;
    private float thumbRadius;
    private float lineHeight;
    private float textSize;
    private float textGap;
    private int colorRange;
    private int colorLine = Color.LTGRAY;

    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();

        thumbRadius = dp(12);
        lineHeight = dp(4);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        textGap = dp(4);
        colorRange = getResources().getColor(R.color.blue);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        setFocusable(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    private T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // Kept between 0 and the max thumb, so a value below the absolute minimum gives 0. To
        // raise both ends, set the max first, or the min is clamped to the old max.
        normalizedMin = Math.max(0d, Math.min(normalize(value), normalizedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.min(1d, Math.max(normalize(value), normalizedMin));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double normalize(T value) {
        // Equal bounds would divide by zero, so every value maps to the left end.
        if (absoluteMax == absoluteMin)
            return 0d;
        return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    /**
     * Turns a track fraction back into a value of the same type as the bounds; whole-number types
     * are rounded.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // With Integer bounds 18 and 99, a fraction of 0.5 gives 58.5, which rounds to 59.
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer)
            return (T) Integer.valueOf((int) Math.round(v));
        if (absoluteMinValue instanceof Long)
            return (T) Long.valueOf(Math.round(v));
        if (absoluteMinValue instanceof Float)
            return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private float trackLeft() {
        // The track is inset by a thumb radius, so a thumb at either end is still drawn whole
        // inside the padding.
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
    }

    private float toScreen(double normalized) {
        return (float) (trackLeft() + normalized * trackWidth());
    }

    private double toNormalized(float x) {
        float width = trackWidth();
        if (width <= 0)
            return 0d;
        // Clamped, so dragging past an end pins the thumb there. With trackLeft 30 and width 300,
        // x = 180 gives 0.5.
        return Math.max(0d, Math.min(1d, (x - trackLeft()) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200 dp is used only when the parent leaves the width unspecified.
        int width = (int) dp(200);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            width = MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Height is one text line, the gap, a thumb diameter and the vertical padding.
        int height = (int) Math.ceil(fm.descent - fm.ascent + textGap + 2 * thumbRadius)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float centerY = getPaddingTop() + (fm.descent - fm.ascent) + textGap + thumbRadius;
        float minX = toScreen(normalizedMin);
        float maxX = toScreen(normalizedMax);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorLine);
        canvas.drawRect(trackLeft(), centerY - lineHeight / 2, trackLeft() + trackWidth(), centerY + lineHeight / 2, paint);

        paint.setColor(colorRange);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        drawThumb(canvas, minX, centerY, pressedThumb == MIN);
        drawThumb(canvas, maxX, centerY, pressedThumb == MAX);

        paint.setColor(colorRange);
        // ascent is negative, so this baseline puts the top of the text at the top padding.
        float textY = getPaddingTop() - fm.ascent;
        canvas.drawText(String.valueOf(getSelectedMinValue()), minX, textY, paint);
        // Equal values would print on top of each other, so only one is drawn.
        if (!getSelectedMinValue().equals(getSelectedMaxValue()))
            canvas.drawText(String.valueOf(getSelectedMaxValue()), maxX, textY, paint);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        // A pressed thumb is filled; a resting one is a white disc with a coloured ring.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? colorRange : Color.WHITE);
        canvas.drawCircle(x, y, thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight / 2);
        paint.setColor(colorRange);
        // The ring's radius is cut by half its stroke width, so its outer edge stays on
        // thumbRadius.
        canvas.drawCircle(x, y, thumbRadius - lineHeight / 4, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        // ACTION_MASK strips the pointer index, and any second finger's down and up fall through
        // with no effect.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = nearestThumb(event.getX());
                setPressed(true);
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps straight to the touch point on down.
                moveThumb(event.getX());
                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NONE)
                    moveThumb(event.getX());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = NONE;
                setPressed(false);
                invalidate();
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * The thumb closer to x; when both sit on the same spot, the one that still has room to move
     * is taken.
     */
    private int nearestThumb(float x) {
        float dMin = Math.abs(x - toScreen(normalizedMin));
        float dMax = Math.abs(x - toScreen(normalizedMax));
        if (dMin == dMax)
            return normalizedMin > 0.5d ? MIN : MAX;
        return dMin < dMax ? MIN : MAX;
    }

    private void moveThumb(float x) {
        double value = toNormalized(x);
        // The thumbs can meet but never cross.
        if (pressedThumb == MIN)
            normalizedMin = Math.min(value, normalizedMax);
        else
            normalizedMax = Math.max(value, normalizedMin);
        invalidate();
        // Called on every down and move, even when the values stay the same.
        if (listener != null)
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
