/*
 * Shows a three-segment switcher for all news, friends and notifications, with a counter badge for
 * notifications. The buttons and the badge come from an inflated layout that is added as this
 * view's only child. The selection is kept in current. Taps and setSelected go through the select
 * methods, which set current, restyle through setButtonsView only while isMutable is true, and
 * then notify the listener if asked. setup draws a page directly and then fixes isMutable.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;

public class NewsTypeSwitcher extends LinearLayout {

	public static final int ALL_NEWS = 0;
	public static final int FRIENDS = 1;
	public static final int NOTIFICATIONS = 2;
	public static final int DEFAULT = ALL_NEWS;

	private int current = DEFAULT;
	/**
	 * When false, selections still change current and notify the listener, but the buttons keep
	 * their present look.
	 */
	private boolean isMutable = true;
	private AutoResizeButton btAllNews;
	private AutoResizeButton btFriends;
	private AutoResizeButton btNotifications;
	private TextView counterNotifications;
	private OnChangeSelectedItemListener mListener;

	public NewsTypeSwitcher(Context context) {
		super(context);
		init();
	}

	public NewsTypeSwitcher(Context context, AttributeSet attrs) {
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
		// The layout is inflated without a parent and added below. The casts require the layout's
		// ids to be AutoResizeButton views.
		View view = View.inflate(getContext(), R.layout.switcher_type_news,
				null);

		btAllNews = (AutoResizeButton)view.findViewById(R.id.all_news);
		btFriends = (AutoResizeButton)view.findViewById(R.id.friends_news);
		btNotifications = (AutoResizeButton)view.findViewById(R.id.notifications);
		counterNotifications = (TextView) view
				.findViewById(R.id.counter_notifications);

		btAllNews.setBackgroundResource(R.drawable.button_switch_left_empty);
		btFriends.setBackgroundResource(R.drawable.button_switch_center_empty);
		btNotifications.setBackgroundResource(R.drawable.button_switch_right_empty);

		btFriends.setTextColor(getResources().getColor(R.color.blue));
		btAllNews.setTextColor(getResources().getColor(R.color.blue));
		btNotifications.setTextColor(getResources().getColor(R.color.blue));

		setListeners();

		// The inflated layout fills this switcher.
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Applies the style for DEFAULT, so All news starts out filled.
		setButtonsView();
	}

	private void setListeners() {
		btFriends.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectFriends(true);
			}
		});

		btAllNews.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectAllNews(true);
			}
		});

		btNotifications.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectNotifications(true);
			}
		});

	}

	/**
	 * current changes even when the look does not, so getSelected reports the new page while a
	 * non-mutable switcher still shows the old one.
	 */
	private void selectFriends(boolean notify) {
		current = FRIENDS;
		if (isMutable)
			setButtonsView();
		if (mListener != null && notify)
			mListener.OnChangeSelectedItem(current);
	}

	private void selectAllNews(boolean notify) {
		current = ALL_NEWS;
		if (isMutable)
			setButtonsView();
		if (mListener != null && notify)
			mListener.OnChangeSelectedItem(current);
	}

	private void selectNotifications(boolean notify) {
		current = NOTIFICATIONS;
		if (isMutable)
			setButtonsView();
		if (mListener != null && notify)
			mListener.OnChangeSelectedItem(current);
	}

	/**
	 * Each case fills the chosen segment, gives it white text and disables it, while the other two
	 * stay empty, blue and tappable. A current value outside the three constants leaves every
	 * button as it was.
	 */
	private void setButtonsView() {
		switch (current) {
		case ALL_NEWS:
			btAllNews.setBackgroundResource(R.drawable.button_switch_left_full);
			btFriends
					.setBackgroundResource(R.drawable.button_switch_center_empty);
			btNotifications
					.setBackgroundResource(R.drawable.button_switch_right_empty);

			btAllNews.setTextColor(getResources().getColor(R.color.white));
			btFriends.setTextColor(getResources().getColor(R.color.blue));
			btNotifications.setTextColor(getResources().getColor(R.color.blue));

			btAllNews.setEnabled(false);
			btFriends.setEnabled(true);
			btNotifications.setEnabled(true);
			break;
		case FRIENDS:
			btAllNews.setBackgroundResource(R.drawable.button_switch_left_empty);
			btFriends
					.setBackgroundResource(R.drawable.button_switch_center_full);
			btNotifications
					.setBackgroundResource(R.drawable.button_switch_right_empty);

			btAllNews.setTextColor(getResources().getColor(R.color.blue));
			btFriends.setTextColor(getResources().getColor(R.color.white));
			btNotifications.setTextColor(getResources().getColor(R.color.blue));

			btAllNews.setEnabled(true);
			btFriends.setEnabled(false);
			btNotifications.setEnabled(true);
			break;
		case NOTIFICATIONS:
			btAllNews.setBackgroundResource(R.drawable.button_switch_left_empty);
			btFriends
					.setBackgroundResource(R.drawable.button_switch_center_empty);
			btNotifications
					.setBackgroundResource(R.drawable.button_switch_right_full);

			btAllNews.setTextColor(getResources().getColor(R.color.blue));
			btFriends.setTextColor(getResources().getColor(R.color.blue));
			btNotifications.setTextColor(getResources().getColor(R.color.white));

			btAllNews.setEnabled(true);
			btFriends.setEnabled(true);
			btNotifications.setEnabled(false);
			break;
		default:
			break;
		}
	}

	/**
	 * The restyle runs before isMutable is stored, so the given page is drawn even when isMutable
	 * is false. Only later selections are then kept from changing the look. A page outside 0 to 2
	 * is still stored in current but draws nothing new.
	 */
	public void setup(int page, boolean isMutable) {
		current = page;
		setButtonsView();
		this.isMutable = isMutable;
	}

	/**
	 * Zero or a negative count hides the badge with GONE, so it takes no space; a positive count
	 * is shown as decimal text, so 5 becomes "5".
	 */
	public void setCounterNotifications(int count) {
		if (count <= 0) {
			counterNotifications.setVisibility(GONE);
		} else {
			counterNotifications.setVisibility(VISIBLE);
			counterNotifications.setText("" + count);
		}
	}

	public interface OnChangeSelectedItemListener {

		void OnChangeSelectedItem(int newItem);
	}

	/**
	 * Unknown values are ignored, with no change and no callback.
	 */
	public void setSelected(int selectedItem, boolean notify) {
		switch (selectedItem) {
		case ALL_NEWS:
			selectAllNews(notify);
			break;
		case FRIENDS:
			selectFriends(notify);
			break;
		case NOTIFICATIONS:
			selectNotifications(notify);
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
	
	public int getSelected(){
		return current;
	}
}
