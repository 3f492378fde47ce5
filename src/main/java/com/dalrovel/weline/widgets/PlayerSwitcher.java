/*
 * Builds a two-part toggle with an All button and a Cache button that split the width equally. The
 * choice is kept in current. A tap or a setSelected call goes through selectAll or selectCache,
 * which store the choice, restyle both buttons through setButtonsView and then may tell the
 * listener. Taps always notify, while setSelected without a flag does not, so a caller can restore
 * a state without getting its own callback.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrovel.weline.R;

public class PlayerSwitcher extends LinearLayout {

    public static final int ALL = 0;
    public static final int CACHE = 1;

    /**
     * Starts as ALL, but the buttons get the selected look only after the first selection call.
     * Until then both show the empty style.
     */
    private int current = ALL;

    private AutoResizeButton bAll, bCache;

    private OnChangeSelectedItemListener mListener;

    public interface OnChangeSelectedItemListener {
        void OnChangeSelectedItem(int selectedItem);
    }

    public PlayerSwitcher(Context context) {
        super(context);
        init();
    }

    public PlayerSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnChangeSelectedItemListener(OnChangeSelectedItemListener listener) {
        mListener = listener;
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        createButtons();
    }

    private void createButtons() {
        bAll = new AutoResizeButton(getContext());
        bCache = new AutoResizeButton(getContext());

        // Both buttons share one params object, and weight 1 each splits the row in half.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER;
        bAll.setLayoutParams(params);
        bCache.setLayoutParams(params);

        bAll.setGravity(Gravity.CENTER);
        bCache.setGravity(Gravity.CENTER);

        bAll.setText(R.string.player_switch_all);
        bCache.setText(R.string.player_switch_cache);

        bAll.setBackgroundResource(R.drawable.button_switch_left_empty);
        bCache.setBackgroundResource(R.drawable.button_switch_right_empty);

        bAll.setTextColor(getResources().getColor(R.color.blue));
        bCache.setTextColor(getResources().getColor(R.color.blue));

        setListeners();
        addView(bAll);
        addView(bCache);
    }

    private void setListeners() {
        bAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll(true);
            }
        });
        bCache.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCache(true);
            }
        });
    }

    /**
     * With notify false, the state and look change but the listener is not called. A null listener
     * is also skipped.
     */
    private void selectAll(boolean notify) {
        current = ALL;
        setButtonsView();
        if(mListener != null && notify) {
            mListener.OnChangeSelectedItem(ALL);
        }
    }

    private void selectCache(boolean notify) {
        current = CACHE;
        setButtonsView();
        if(mListener != null && notify) {
            mListener.OnChangeSelectedItem(CACHE);
        }
    }

    private void setButtonsView() {
        switch (current) {
            case ALL:
                bAll.setBackgroundResource(R.drawable.button_switch_left_full);
                bCache.setBackgroundResource(R.drawable.button_switch_right_empty);
                bAll.setTextColor(getResources().getColor(R.color.white));
                bCache.setTextColor(getResources().getColor(R.color.blue));
                // The chosen button is disabled, so tapping it again gives no click and no repeat
                // notification.
                bAll.setEnabled(false);
                bCache.setEnabled(true);
                break;
            case CACHE:
                bAll.setBackgroundResource(R.drawable.button_switch_left_empty);
                bCache.setBackgroundResource(R.drawable.button_switch_right_full);
                bAll.setTextColor(getResources().getColor(R.color.blue));
                bCache.setTextColor(getResources().getColor(R.color.white));
                bAll.setEnabled(true);
                bCache.setEnabled(false);
                break;
        }
    }

    /**
     * Values other than ALL and CACHE are ignored and the current selection stays as it is.
     */
    public void setSelected(int selectedItem, boolean notify) {
        switch (selectedItem) {
            case ALL:
                selectAll(notify);
                break;
            case CACHE:
                selectCache(notify);
                break;
        }
    }
    /**
     * Same as setSelected(item, false), so the listener is not called.
     */
    public void setSelected(int selectedItem) {
        setSelected(selectedItem, false);
    }

    public int getSelected() {
        return current;
    }

}
