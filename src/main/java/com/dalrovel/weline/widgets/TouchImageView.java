package com.dalrovel.weline.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view, zooms with a pinch or a double tap and pans the zoomed
 * image with a drag. While zoomed it tells a parent ViewPager that it can still scroll sideways, so
 * paging waits until an edge of the image is reached.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private Matrix matrix;
    // Zoom relative to the fitted image; 1 means fitted.
    private float scale = 1f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    fixTranslation();
                    setImageMatrix(matrix);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f)
                    resetZoom();
                else
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!scaleDetector.isInProgress())
                    performLongClick();
            }
        });
        resetZoom();
    }

    /**
     * Back to the whole image fitted and centred in the view.
     */
    public void resetZoom() {
        // Called from ImageView's constructor through setImageDrawable, before init.
        if (matrix == null)
            return;
        scale = 1f;
        matrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float fit = Math.min(vw / dw, vh / dh);
            matrix.setScale(fit, fit);
            matrix.postTranslate(getPaddingLeft() + (vw - dw * fit) / 2, getPaddingTop() + (vh - dh * fit) / 2);
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newScale = Math.max(1f, Math.min(scale * factor, MAX_SCALE));
        factor = newScale / scale;
        scale = newScale;
        matrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(matrix);
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null)
            return null;
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps its
     * edges from coming inside the view.
     */
    private void fixTranslation() {
        RectF rect = getImageRect();
        if (rect == null)
            return;
        matrix.postTranslate(fixAxis(rect.left, rect.right, getWidth()), fixAxis(rect.top, rect.bottom, getHeight()));
    }

    private float fixAxis(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize)
            return (viewSize - size) / 2 - start;
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scale <= 1f)
            return false;
        RectF rect = getImageRect();
        if (rect == null)
            return false;
        if (direction < 0)
            return rect.left < -0.5f;
        return rect.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Two fingers belong to the zoom, not to the pager around it.
        if (event.getPointerCount() > 1 && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
