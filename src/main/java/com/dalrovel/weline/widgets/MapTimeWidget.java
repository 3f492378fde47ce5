/*
 * Builds a vertical column of four text rows whose first row is the current top choice. Tapping
 * any row other than the first slides that row up to the top while the top row slides down by the
 * same distance. When the slide ends, both rows snap back to their places and their texts are
 * swapped. The row views are created once in init, and the first one is also held in top. An
 * OnTimeListener can be stored and read back.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;

public class MapTimeWidget extends LinearLayout {

	/**
	 * Index into items that updateView shows in the top row; any value outside 0 to items.length -
	 * 1 leaves the top text as it is.
	 */
	protected int current = 0;
	protected boolean isExpanded = false;

	protected OnTimeListener listener;

	protected int textSize = 30;
	protected int padding = 20;

	private String[] items;

	/**
	 * Parallel to items: views[i] starts out showing items[i].
	 */
	private TextView[] views;
	private TextView top;

	public MapTimeWidget(Context context) {
		super(context);
		init();
	}

	public MapTimeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		// The four labels in row order; row 0 starts as the top choice.
		items = new String[] { "Online", "Hour", "Day", "All" };
		views = new TextView[items.length];
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundResource(R.drawable.widget_map_time);

		createElements();
	}

	private void createElements() {

		for (int i = 0; i < items.length; i++) {
			views[i] = new TextView(this.getContext());

			if (i == 0) {
				// top is the same object as views[0], so a switch changes its text but never which
				// view is top.
				top = views[i];
			}

			final TextView container = views[i];
			// A per-row copy of the index, so each listener keeps its own row number.
			final int pos = i;

			container.setText(items[pos]);
			container.setTextSize(textSize);
			container.setPadding(padding, padding, padding, padding);
			// Row 0 gets the listener from getClickTop; every other row gets a listener that
			// switches it with the top.
			container.setOnClickListener((i == 0 ? getClickTop() : getClick(pos)));
			this.addView(container);

		}

	}

	private OnClickListener getClickTop() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		};
	}

	private OnClickListener getClick(final int pos) {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchViews(pos);
			}
		};
	}

	private void updateView() {
		if (current < 0 || current >= items.length)
			return;
		this.top.setText(items[current]);
	}

	// Slides the tapped item up to the top and the top item down into its place
	private void switchViews(int pos) {
		final TextView container = views[pos];

		final String topText = top.getText().toString();
		final String containerText = container.getText().toString();

		float height = container.getHeight();

		// The distance to the top is row index times row height, assuming equal row heights; for
		// example, row 2 with a height of 60 px moves up 120 px while the top row moves down 120
		// px.
		float scale = pos;
		float newHeight = height * scale;

		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -newHeight);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The rows go back to their own places with their texts swapped, so what is drawn
				// matches the layout and the hit areas again.
				container.clearAnimation();
				top.clearAnimation();
				container.setText(topText);
				top.setText(containerText);
			}
		});
		// The second animation has the same length and starts right after this one, so the two
		// rows cross together.
		anim.setDuration(1000);
		// Fill-after keeps each row drawn at its end position until the texts are swapped.
		anim.setFillAfter(true);

		container.startAnimation(anim);

		TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0, newHeight);
		anim2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		anim2.setDuration(1000);
		anim2.setFillAfter(true);

		// The listener on the top row does nothing; clearing both rows and swapping the texts
		// happens when the tapped row's animation ends.
		top.startAnimation(anim2);

	}

	public OnTimeListener getListener() {
		return listener;
	}

	public void setListener(OnTimeListener listener) {
		this.listener = listener;
	}

	public interface OnTimeListener {

		void onTimeChanged(int time);

	}
}
