/*
 * Builds a small audio control with a play/pause button and a title. In horizontal orientation it
 * also has an optional add button; otherwise the button and title are stacked and centred. The XML
 * attributes are read before init, because createElements uses showAdd, small, inverse and
 * titleTextSize when it builds the children. A tap on play/pause flips state, swaps the icon and
 * reports the new state to the listener. setState changes the icon without any callback.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.tools.Utils;

public class PlayerMiniWidget extends LinearLayout {

	/**
	 * Starts as STATE_PLAY, which matches the play icon set in createElements; the first tap moves
	 * it to STATE_PAUSE.
	 */
	protected int state = STATE_PLAY;

	protected TextView tvTitle;
	protected ImageButton ibtPlayPause;

	protected ImageButton ibAdd;

	protected OnAudioListener listener;

	protected int titleTextSize = 14;

	protected boolean showAdd = true;
	/**
	 * small is read only when the children are built or restyled; nothing here changes it
	 * afterwards.
	 */
	protected boolean small = false;
	protected boolean inverse = false;

	public static final int STATE_PLAY = 0;
	public static final int STATE_PAUSE = 1;

	public PlayerMiniWidget(Context context) {
		super(context);
		init();
	}

	public PlayerMiniWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The TypedArray is recycled in finally, even on failure; any exception leaves the
		// remaining defaults in place.
		TypedArray ar = null;
		try {
			ar = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.PlayerMiniWidget, 0, 0);
			if (ar != null) {
				showAdd = ar.getBoolean(R.styleable.PlayerMiniWidget_showAdd, showAdd);
				// The size comes in pixels and is kept in sp, the unit setTextSize takes.
				float sp = getResources().getDisplayMetrics().scaledDensity;
				// Example: with scaledDensity 2, the default of 14 sp is passed as 28 px and comes
				// back as 14; an attribute of 32 px gives 16 sp.
				titleTextSize = Math.round(ar.getDimension(R.styleable.PlayerMiniWidget_titleTextSize, titleTextSize * sp) / sp);

				small = ar.getBoolean(R.styleable.PlayerMiniWidget_small, small);
				
				inverse = ar.getBoolean(R.styleable.PlayerMiniWidget_inverse, inverse);

			}
		} catch (Exception e) {

		} finally {
			if (ar != null) {
				ar.recycle();
			}
		}

		// Must come after the attributes are read, or the children would be built with the
		// defaults.
		init();
	}

	private void init() {
		createElements();
	}

	private void createElements() {

		ibtPlayPause = new ImageButton(getContext());
		tvTitle = new TextView(getContext());
		ibAdd = new ImageButton(getContext());

		// Orientation comes from the attributes handled by the superclass constructor; the
		// context-only constructor keeps LinearLayout's default, which is horizontal.
		if (this.getOrientation() == LinearLayout.HORIZONTAL) {
			LinearLayout.LayoutParams lpPlay = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpPlay.weight = 0;
			lpPlay.gravity = Gravity.CENTER_VERTICAL;
			ibtPlayPause
					.setImageResource(small ? R.drawable.play_mini : R.drawable.play_button);
			ibtPlayPause.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			// The tag always holds the opposite of the state that the icon shows, the same pairing
			// that setWidgetState keeps.
			ibtPlayPause.setTag(STATE_PAUSE);
			ibtPlayPause.setOnClickListener(playPauseOnClickListener);
			ibtPlayPause.setLayoutParams(lpPlay);

			LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the title take the width left over between the two weight-0 buttons.
			lpTitle.weight = 1;
			lpTitle.gravity = Gravity.CENTER_VERTICAL;
			lpTitle.rightMargin = Utils.dpToPx(10);
			tvTitle.setLayoutParams(lpTitle);
			tvTitle.setTextSize(titleTextSize);
			tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			LinearLayout.LayoutParams lpAdd = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpAdd.weight = 0;
			lpAdd.gravity = Gravity.CENTER_VERTICAL;
			ibAdd.setLayoutParams(lpAdd);
			ibAdd.setImageResource(R.drawable.add_track);
			ibAdd.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			ibAdd.setOnClickListener(addListener);

			addView(ibtPlayPause);
			addView(tvTitle);
			addView(ibAdd);

			ibAdd.setVisibility(showAdd ? View.VISIBLE : View.GONE);

		} else {
			// In this branch ibAdd is created but never added, so showAdd changes only its
			// visibility flag.
			this.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams lpPlay = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ibtPlayPause
					.setImageResource(small ? R.drawable.play_mini : R.drawable.play_button);
			ibtPlayPause.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			ibtPlayPause.setTag(STATE_PAUSE);
			ibtPlayPause.setOnClickListener(playPauseOnClickListener);

			LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// These margins are raw pixels.
			lpTitle.leftMargin = 10;
			lpTitle.rightMargin = 10;
			lpTitle.topMargin = 40;
			tvTitle.setTextSize(titleTextSize);
			tvTitle.setLines(1);
			tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			addView(ibtPlayPause, lpPlay);
			addView(tvTitle, lpTitle);
			
			// The white oval is applied only here, at build time; setInverse does not change it.
			if (inverse)
				setBackgroundResource(R.drawable.oval_white);
		}
	}

	private OnClickListener playPauseOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			// Toggles between the two states; the icon is updated before the listener hears the
			// new state.
			state = (state == STATE_PLAY ? STATE_PAUSE : STATE_PLAY);

			setWidgetState(state);

			if (listener != null) {
				listener.onAudioStateChanged(state);
			}
		}
	};

	private OnClickListener addListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onAdd();
			}
		}
	};

	public OnAudioListener getListener() {
		return listener;
	}

	public void setListener(OnAudioListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	/**
	 * Does not notify the listener. A value other than the two constants is stored, but the icon
	 * is left unchanged.
	 */
	public void setState(int state) {
		this.state = state;
		setWidgetState(state);
	}

	public void showAdd(boolean show) {
		this.showAdd = show;
		if (ibAdd != null) {
			ibAdd.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * small takes precedence over inverse; for example, small with inverse in STATE_PAUSE shows
	 * pause_mini.
	 */
	private void setWidgetState(int state) {
		switch (state) {
		case STATE_PLAY:
			int playId = inverse ? R.drawable.play_button_white : R.drawable.play_button;
			ibtPlayPause.setImageResource(small ? R.drawable.play_mini : playId);
			ibtPlayPause.setTag(STATE_PAUSE);
			break;
		case STATE_PAUSE:
			int pauseId = inverse ? R.drawable.stop_button_white : R.drawable.stop_button;
			ibtPlayPause.setImageResource(small ? R.drawable.pause_mini: pauseId);
			ibtPlayPause.setTag(STATE_PLAY);
			break;
		default:
			break;
		}
	}

	public void setTitle(String title) {
		// A null or empty title shows as an empty string.
		tvTitle.setText(TextUtils.isEmpty(title) ? "" : title);
	}

	/**
	 * Recolors the title white or black, then redraws the icon for the current state in the
	 * matching variant.
	 */
	public void setInverse(boolean inverse)
	{
		this.inverse = inverse;
		
		int id = inverse ? R.color.white: R.color.black;
		tvTitle.setTextColor(getResources().getColor(id));
		
		setWidgetState(state);
	}
	
	public interface OnAudioListener {

		void onAudioStateChanged(int state);

		void onAdd();
	}
}
