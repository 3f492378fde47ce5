/*
 * Segmented control of four buttons (friends, guests, followers, recommended), inflated from
 * friend_switcher, with exactly one segment selected. The selection lives in current. Each select
 * method sets it, repaints all four buttons through setButtonsView, and calls the
 * OnChangeSelectedItemListener only when asked to. Taps always notify, while setSelected lets the
 * host change the selection quietly, which is its default. The selected button is disabled, so
 * tapping the segment already chosen fires no event.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.tools.Utils;

public class FriendsListSwitcher extends LinearLayout {

    /**
     * These values are both the possible values of current and the ids passed to the listener;
     * setSelected ignores any other value.
     */
    public static final int FRIENDS = 0;
    public static final int GUESTS = 1;
    public static final int FOLLOWERS = 2;
    public static final int RECOMMENDED = 3;

    private AutoResizeButton btFriends;
    private AutoResizeButton btGuests;
    private AutoResizeButton btFollowers;
    private AutoResizeButton btRecommends;

    /**
     * Badge next to the friends button; setCounterFriends shows or hides it.
     */
    private TextView counterFriends;

    /**
     * Starts on FRIENDS, which createButtons paints through setButtonsView.
     */
    private int current = FRIENDS;

    private OnChangeSelectedItemListener mListener;

    public FriendsListSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FriendsListSwitcher(Context context) {
        super(context);
        init();
    }

    public interface OnChangeSelectedItemListener {
        public void OnChangeSelectedItem(int i);
    }

    public void setOnChangeSelectedItemListener(OnChangeSelectedItemListener listener) {
        mListener = listener;
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // When the switcher is inflated from XML, the parent's params replace these, so they
        // matter only for a switcher built in code.
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        createButtons();
    }

    private void createButtons() {
        // Inflated without a parent, so the root's layout_ attributes are not applied; addView
        // below gives it default LinearLayout params.
        View view = View.inflate(getContext(), R.layout.friend_switcher, null);

        btFriends = (AutoResizeButton) view.findViewById(R.id.btn_friends);
        btGuests = (AutoResizeButton) view.findViewById(R.id.btn_guests);
        btFollowers = (AutoResizeButton) view.findViewById(R.id.btn_followers);
        btRecommends = (AutoResizeButton) view.findViewById(R.id.btn_recommendation);

        counterFriends = (TextView) view.findViewById(R.id.counter_friends);
        setListeners();

        addView(view);

        // Paints the initial selection; this must come after all four buttons have been found.
        setButtonsView();
    }

    public void setCounterFriends(int counterFriend) {
        // Zero or a negative count hides the badge; a count of 5 shows "5".
        if (counterFriend <= 0) {
            counterFriends.setVisibility(View.GONE);
        } else {
            counterFriends.setVisibility(View.VISIBLE);
            counterFriends.setText(counterFriend + "");
        }
    }

    /**
     * Every tap notifies the listener; only setSelected can change the selection without
     * notifying.
     */
    private void setListeners() {
        btFriends.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFriends(true);
            }
        });
        btGuests.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectGuests(true);
            }
        });
        btFollowers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFollowers(true);
            }
        });
        btRecommends.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectRecommends(true);
            }
        });
    }

    /**
     * notify controls only whether the listener is notified; the look is updated either way.
     */
    private void selectFriends(boolean notify) {
        current = FRIENDS;
        setButtonsView();
        if (mListener != null && notify) mListener.OnChangeSelectedItem(FRIENDS);
    }

    private void selectGuests(boolean notify) {
        current = GUESTS;
        setButtonsView();
        if (mListener != null && notify) mListener.OnChangeSelectedItem(GUESTS);
    }

    private void selectFollowers(boolean notify) {
        current = FOLLOWERS;
        setButtonsView();
        if (mListener != null && notify) mListener.OnChangeSelectedItem(FOLLOWERS);
    }

    private void selectRecommends(boolean notify) {
        current = RECOMMENDED;
        setButtonsView();
        if (mListener != null && notify) mListener.OnChangeSelectedItem(RECOMMENDED);
    }

    /**
     * Each case sets all four buttons, so nothing is left over from the previous selection. The
     * selected button gets the full background, white text and is disabled; the others get the
     * empty background and blue text. The end buttons use their own left and right shapes. A value
     * of current outside the four constants matches no case, and only the padding is applied.
     */
    private void setButtonsView() {
        switch (current) {
            case FRIENDS: {
                btFriends.setBackgroundResource(R.drawable.button_switch_left_full);
                btGuests.setBackgroundResource(R.drawable.button_switch_center_empty);
                btFollowers.setBackgroundResource(R.drawable.button_switch_center_empty);
                btRecommends.setBackgroundResource(R.drawable.button_switch_right_empty);

                btFriends.setTextColor(getResources().getColor(R.color.white));
                btGuests.setTextColor(getResources().getColor(R.color.blue));
                btFollowers.setTextColor(getResources().getColor(R.color.blue));
                btRecommends.setTextColor(getResources().getColor(R.color.blue));

                // Disabled so that a tap on the segment already selected does not notify the
                // listener again.
                btFriends.setEnabled(false);
                btGuests.setEnabled(true);
                btFollowers.setEnabled(true);
                btRecommends.setEnabled(true);

                break;
            }
            case GUESTS: {
                btFriends.setBackgroundResource(R.drawable.button_switch_left_empty);
                btGuests.setBackgroundResource(R.drawable.button_switch_center_full);
                btFollowers.setBackgroundResource(R.drawable.button_switch_center_empty);
                btRecommends.setBackgroundResource(R.drawable.button_switch_right_empty);

                btFriends.setTextColor(getResources().getColor(R.color.blue));
                btGuests.setTextColor(getResources().getColor(R.color.white));
                btFollowers.setTextColor(getResources().getColor(R.color.blue));
                btRecommends.setTextColor(getResources().getColor(R.color.blue));

                btFriends.setEnabled(true);
                btGuests.setEnabled(false);
                btFollowers.setEnabled(true);
                btRecommends.setEnabled(true);
                break;
            }
            case FOLLOWERS: {
                btFriends.setBackgroundResource(R.drawable.button_switch_left_empty);
                btGuests.setBackgroundResource(R.drawable.button_switch_center_empty);
                btFollowers.setBackgroundResource(R.drawable.button_switch_center_full);
                btRecommends.setBackgroundResource(R.drawable.button_switch_right_empty);

                btFriends.setTextColor(getResources().getColor(R.color.blue));
                btGuests.setTextColor(getResources().getColor(R.color.blue));
                btFollowers.setTextColor(getResources().getColor(R.color.white));
                btRecommends.setTextColor(getResources().getColor(R.color.blue));

                btFriends.setEnabled(true);
                btGuests.setEnabled(true);
                btFollowers.setEnabled(false);
                btRecommends.setEnabled(true);
                break;
            }
            case RECOMMENDED: {
                btFriends.setBackgroundResource(R.drawable.button_switch_left_empty);
                btGuests.setBackgroundResource(R.drawable.button_switch_center_empty);
                btFollowers.setBackgroundResource(R.drawable.button_switch_center_empty);
                btRecommends.setBackgroundResource(R.drawable.button_switch_right_full);

                btFriends.setTextColor(getResources().getColor(R.color.blue));
                btGuests.setTextColor(getResources().getColor(R.color.blue));
                btFollowers.setTextColor(getResources().getColor(R.color.blue));
                btRecommends.setTextColor(getResources().getColor(R.color.white));

                btFriends.setEnabled(true);
                btGuests.setEnabled(true);
                btFollowers.setEnabled(true);
                btRecommends.setEnabled(false);
                break;
            }
        }

        // Padding is applied after the backgrounds because setting a background drawable can reset
        // a view's padding to the drawable's own. It is skipped in the layout editor's preview.
        if (!isInEditMode()) {
            int p = Utils.dpToPx(10);
            btFriends.setPadding(p, 0, p, 0);
            btGuests.setPadding(p, 0, p, 0);
            btFollowers.setPadding(p, 0, p, 0);
            btRecommends.setPadding(p, 0, p, 0);
        }
    }

    /**
     * Values other than the four constants change nothing and notify no one.
     */
    public void setSelected(int selectedItem, boolean notify) {
        switch (selectedItem) {
            case FRIENDS : {
                selectFriends(notify);
                break;
            }
            case GUESTS: {
                selectGuests(notify);
                break;
            }
            case FOLLOWERS: {
                selectFollowers(notify);
                break;
            }
            case RECOMMENDED: {
                selectRecommends(notify);
                break;
            }
        }
    }

    public void setSelected(int selectedItem) {
        // Quiet by default: the look changes but the listener is not told.
        setSelected(selectedItem, false);
    }

    public int getSelected() {
        return current;
    }

    public void setUnreadItems(int unreadFriends, int unreadGuests) {
    }

}
