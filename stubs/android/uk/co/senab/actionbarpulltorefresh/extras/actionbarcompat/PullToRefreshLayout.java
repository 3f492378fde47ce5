/*
 * Stand-in for ActionBar-PullToRefresh (Chris Banes), actionbarcompat extra: a FrameLayout whose
 * children can be pulled down. A downward drag that starts while the touched child is scrolled to
 * its top and goes far enough starts a refresh: the listener is told and a bar is drawn along the
 * top edge until setRefreshComplete.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private static final int PULL_DISTANCE_DP = 72;
    private static final int BAR_HEIGHT_DP = 4;

    private OnRefreshListener listener;
    private boolean allChildrenArePullable;
    private boolean refreshing;

    private final int touchSlop;
    private final float pullDistance;
    private final Paint barPaint = new Paint();

    private View pulledView;
    private float downY;
    private boolean pulling;
    private float pulled;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
        barPaint.setColor(0xFF33B5E5);
    }

    public void setAllChildrenArePullable(boolean allChildrenArePullable) {
        this.allChildrenArePullable = allChildrenArePullable;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshComplete() {
        refreshing = false;
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkPullStart(ev);
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch; the gesture is kept if it may become a pull.
                startTracking(ev);
                return pulledView != null;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    checkPullStart(ev);
                }
                if (pulling) {
                    pulled = Math.max(0, ev.getY() - downY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pulling && pulled >= pullDistance) {
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefreshStarted(pulledView);
                    }
                }
                stopTracking();
                break;
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                break;
        }
        return pulledView != null || pulling;
    }

    private void startTracking(MotionEvent ev) {
        pulling = false;
        pulled = 0;
        downY = ev.getY();
        pulledView = refreshing ? null : findPullableChild(ev.getX(), ev.getY());
    }

    private void checkPullStart(MotionEvent ev) {
        if (pulledView != null && ev.getY() - downY > touchSlop && !pulledView.canScrollVertically(-1)) {
            pulling = true;
        }
    }

    private void stopTracking() {
        pulling = false;
        pulled = 0;
        pulledView = null;
        invalidate();
    }

    private View findPullableChild(float x, float y) {
        if (!allChildrenArePullable) {
            return null;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float width = refreshing ? getWidth() : getWidth() * Math.min(1f, pulled / pullDistance);
        if (width > 0) {
            canvas.drawRect(0, 0, width, BAR_HEIGHT_DP * getResources().getDisplayMetrics().density, barPaint);
        }
    }
}
