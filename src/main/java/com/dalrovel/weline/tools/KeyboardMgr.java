package com.dalrovel.weline.tools;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the soft keyboard opens or closes. The window must resize for the keyboard
 * (adjustResize): the keyboard counts as shown while it covers more than a quarter of the root
 * view's height.
 */
public class KeyboardMgr {

    public interface OnKeyboardChange {
        void onKeyboardChange(boolean show);
    }

    private static final List<OnKeyboardChange> listeners = new ArrayList<OnKeyboardChange>();
    private static boolean shown = false;

    public static void init(final View root) {
        shown = false;
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int height = root.getRootView().getHeight();
                boolean show = height - r.bottom > height / 4;
                if (show != shown) {
                    shown = show;
                    notifyListeners(show);
                }
            }
        });
    }

    public static void addListener(OnKeyboardChange listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(OnKeyboardChange listener) {
        listeners.remove(listener);
    }

    private static void notifyListeners(boolean show) {
        for (OnKeyboardChange l : new ArrayList<OnKeyboardChange>(listeners)) {
            l.onKeyboardChange(show);
        }
    }
}
