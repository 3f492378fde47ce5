/*
 * Shows a two-segment horizontal toggle that picks between sorting by time and sorting by
 * popularity. The selection lives in current. setButtonsView restyles both buttons from it, so the
 * chosen half is filled with white text and disabled. Taps and setSelected both go through the
 * selectBy methods, which set current, restyle, and then tell the listener if notification was
 * asked for and a listener is set.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dalrovel.weline.R;

public class NewsSortSwitcher extends LinearLayout {
	/**
	 * These values are the ones passed to the listener and the ones setSelected accepts.
	 */
	public static final int BY_TIME = 0;
	public static final int BY_POPULARITY = 1;
	public static final int DEFAULT = BY_TIME;
	private int current = DEFAULT;
	private AutoResizeButton btByTime;
	private AutoResizeButton btByPopularity;
	private OnChangeSelectedItemListener mListener;

	public NewsSortSwitcher(Context context) {
		super(context);
		init();
	}

	public NewsSortSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public void setOnChangeSelectedItemListener(
			OnChangeSelectedItemListener listener) {
		mListener = listener;
	}

	private void init() {
		setOrientation(HORIZONTAL);
		createButtons();
	}

	private void createButtons() {

		btByTime = new AutoResizeButton(getContext());
		btByTime.setSingleLine(true);
		btByTime.setGravity(Gravity.CENTER);
		btByPopularity = new AutoResizeButton(getContext());
		btByPopularity.setSingleLine(true);
		btByPopularity.setGravity(Gravity.CENTER);

		// One params object is shared by both buttons; each has weight 1, so the two halves split
		// the width equally.
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.weight = 1f;
		params.gravity = Gravity.CENTER;

		btByTime.setLayoutParams(params);
		btByPopularity.setLayoutParams(params);

		btByTime.setText(R.string.nss_by_time);
		btByPopularity.setText(R.string.nss_by_popularity);

		// These empty backgrounds and blue texts are replaced straight away by setButtonsView at
		// the end of this method.
		btByTime.setBackgroundResource(R.drawable.button_switch_left_empty);
		btByPopularity.setBackgroundResource(R.drawable.button_switch_right_empty);

		btByTime.setTextColor(getResources().getColor(R.color.blue));
		btByPopularity.setTextColor(getResources().getColor(R.color.blue));

		setListeners();

		addView(btByTime);
		addView(btByPopularity);

		// Applies the style for DEFAULT, so the time button starts out filled and disabled.
		setButtonsView();
	}

	private void setListeners() {
		btByTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectByTime(true);
			}
		});

		btByPopularity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectByPopularity(true);
			}
		});
	}

	/**
	 * With notify false, a caller can change the selection without a callback; when notify is
	 * true, the listener sees the new value only after the restyle.
	 */
	private void selectByTime(boolean notify) {
		current = BY_TIME;
		setButtonsView();
		if (mListener != null && notify)
			mListener.OnChangeSelectedItem(current);
	}

	private void selectByPopularity(boolean notify) {
		current = BY_POPULARITY;
		setButtonsView();
		if (mListener != null && notify)
			mListener.OnChangeSelectedItem(current);
	}

	/**
	 * Example: with current = BY_POPULARITY, the time button is empty, blue and enabled, and the
	 * popularity button is full, white and disabled, so tapping it again cannot fire.
	 */
	private void setButtonsView() {
		boolean selectByTime = (current == BY_TIME);
		btByTime.setBackgroundResource(selectByTime ? R.drawable.button_switch_left_full
				: R.drawable.button_switch_left_empty);
		btByPopularity.setBackgroundResource(selectByTime ? R.drawable.button_switch_right_empty
				: R.drawable.button_switch_right_full);

		btByTime.setTextColor(getResources().getColor(
				selectByTime ? R.color.white : R.color.blue));
		btByPopularity.setTextColor(getResources().getColor(
				!selectByTime ? R.color.white : R.color.blue));

		btByTime.setEnabled(!selectByTime);
		btByPopularity.setEnabled(selectByTime);
	}

	/**
	 * Values other than the two constants are ignored: nothing changes and no one is notified.
	 */
	public void setSelected(int selectedItem, boolean notify) {
		switch (selectedItem) {
		case BY_TIME:
			selectByTime(notify);
			break;
		case BY_POPULARITY:
			selectByPopularity(notify);
			break;
		default:
			break;
		}
	}

	/**
	 * This short form always notifies the listener.
	 */
	public void setSelected(int selectedItem){
		setSelected(selectedItem, true);
	}
	
	public int getSelected() {
		return current;
	}

	public interface OnChangeSelectedItemListener {

		void OnChangeSelectedItem(int newItem);
	}
}
