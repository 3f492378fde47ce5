/*
 * Stand-in for Android-PullToRefresh (Chris Banes, com.handmark): a layout holding one scrollable
 * view that can be pulled down from its start or up from its end, as the mode allows. A drag that
 * starts with the view scrolled to that edge and goes far enough starts a refresh: the listener is
 * told, with getCurrentMode saying which edge was pulled, and a bar is drawn along that edge until
 * onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    private static final int PULL_DISTANCE_DP = 72;
    private static final int BAR_HEIGHT_DP = 4;

    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allows(Mode edge) {
            return this == BOTH || this == edge;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    private boolean refreshing;

    private final int touchSlop;
    private final float pullDistance;
    private final Paint barPaint = new Paint();

    private boolean tracking;
    private float downY;
    private Mode pullEdge;
    private float pulled;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
        barPaint.setColor(0xFF33B5E5);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final Mode getCurrentMode() {
        return currentMode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = !refreshing;
                pullEdge = null;
                pulled = 0;
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && pullEdge == null) {
                    float dy = ev.getY() - downY;
                    if (dy > touchSlop && mode.allows(Mode.PULL_FROM_START)
                            && !refreshableView.canScrollVertically(-1)) {
                        pullEdge = Mode.PULL_FROM_START;
                    } else if (dy < -touchSlop && mode.allows(Mode.PULL_FROM_END)
                            && !refreshableView.canScrollVertically(1)) {
                        pullEdge = Mode.PULL_FROM_END;
                    }
                }
                break;
        }
        return pullEdge != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pullEdge == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                pulled = Math.max(0, pullEdge == Mode.PULL_FROM_START ? dy : -dy);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (pulled >= pullDistance) {
                    refreshing = true;
                    currentMode = pullEdge;
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                }
                stopTracking();
                break;
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                break;
        }
        return true;
    }

    private void stopTracking() {
        tracking = false;
        pullEdge = null;
        pulled = 0;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float width;
        Mode edge;
        if (refreshing) {
            width = getWidth();
            edge = currentMode;
        } else {
            width = getWidth() * Math.min(1f, pulled / pullDistance);
            edge = pullEdge;
        }
        if (width > 0) {
            float barHeight = BAR_HEIGHT_DP * getResources().getDisplayMetrics().density;
            float top = edge == Mode.PULL_FROM_END ? getHeight() - barHeight : 0;
            canvas.drawRect(0, top, width, top + barHeight, barPaint);
        }
    }
}
