/*
 * A four-button segmented switch that keeps its selection as an index in current and reports it to
 * an OnChangeSelectedItemListener. The buttons come from the friend_switcher layout and map to
 * indices 0 to 3, in button order, through MESSAGES, FRIENDS, MAP and PROFILE. A tap or
 * setSelected goes through one select method. It stores the index, restyles all four buttons in
 * setButtonsView and notifies the listener only when asked. Both constructors call init, which
 * finds the buttons before any styling.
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

public class MainMenuSwitcher extends LinearLayout {

    private AutoResizeButton btFriends;
    private AutoResizeButton btGuests;
    private AutoResizeButton btFollowers;
    private AutoResizeButton btRecommends;
    private TextView counterFriends;

    private OnChangeSelectedItemListener mListener;

    /**
     * Starts at index 2, the third button, which createButtons styles as selected at construction.
     */
    private int current = MAP;

    /**
     * These are button positions, not screen names: 0 is the first button and 3 the fourth. POSTS
     * equals PROFILE, so either one selects the fourth button.
     */
    public static final int MESSAGES = 0;
    public static final int MAP = 2;
    public static final int PROFILE = 3;
    public static final int FRIENDS = 1;
    public static final int POSTS = 3;


    public void setOnChangeSelectedItemListener(
            OnChangeSelectedItemListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Fills the full width and builds the buttons. Called from both constructors, after super, so
     * getContext and getResources work.
     */
    private void init() {

        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        createButtons();

    }

    /**
     * Views are found and wired before setButtonsView, which needs all four buttons. The layout is
     * inflated with no parent root, and the whole layout is then added as a single child of this
     * row.
     */
    private void createButtons() {

        View friendSwitcher = View.inflate(getContext(), R.layout.friend_switcher, null);

        btFriends = (AutoResizeButton) friendSwitcher.findViewById(R.id.btn_friends);
        btGuests = (AutoResizeButton) friendSwitcher.findViewById(R.id.btn_guests);
        btFollowers = (AutoResizeButton) friendSwitcher.findViewById(R.id.btn_followers);
        btRecommends = (AutoResizeButton) friendSwitcher.findViewById(R.id.btn_recommendation);
        counterFriends = (TextView) friendSwitcher.findViewById(R.id.counter_friends);

        setListeners();
        addView(friendSwitcher);

        setButtonsView();
    }

    /**
     * Zero or a negative value hides the badge. For example, 7 shows "7".
     */
    public void setCounterFriends(int value) {

        if (value <= 0) {
            counterFriends.setVisibility(View.GONE);
        } else {
            counterFriends.setVisibility(View.VISIBLE);
            counterFriends.setText(value + "");
        }
    }

    /**
     * Every tap notifies the listener. Taps on the selected button cannot happen, because
     * setButtonsView disables it.
     */
    private void setListeners() {

        btFriends.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFriends(true);
            }
        });


        btGuests.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGuests(true);
            }
        });

        btFollowers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFollowers(true);
            }
        });

        btRecommends.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRecommends(true);
            }
        });
    }

    /**
     * First button, index 0. The other select methods follow the same pattern for indices 1, 2 and
     * 3.
     */
    private void selectFriends(boolean isNotify) {

        current = MESSAGES;
        setButtonsView();

        if (mListener != null && isNotify) {
            mListener.OnChangeSelectedItem(MESSAGES);
        }
    }

    private void selectGuests(boolean isNotify) {

        current = FRIENDS;
        setButtonsView();
        if (mListener != null && isNotify)
            mListener.OnChangeSelectedItem(FRIENDS);
    }

    private void selectFollowers(boolean isNotify) {

        current = MAP;
        setButtonsView();
        if (mListener != null && isNotify)
            mListener.OnChangeSelectedItem(MAP);
    }

    private void selectRecommends(boolean isNotify) {

        current = PROFILE;
        setButtonsView();
        if (mListener != null && isNotify)
            mListener.OnChangeSelectedItem(PROFILE);
    }


    /**
     * The selected button gets the full background and white text and is disabled. The other three
     * get the empty background and blue text and are enabled. An index outside 0 to 3 matches no
     * case and leaves the styling as it was.
     */
    private void setButtonsView() {

        switch (current) {
            case MESSAGES:
                btFriends.setBackgroundResource(R.drawable.button_switch_left_full);
                btGuests.setBackgroundResource(R.drawable.button_switch_center_empty);
                btFollowers.setBackgroundResource(R.drawable.button_switch_center_empty);
                btRecommends.setBackgroundResource(R.drawable.button_switch_right_empty);

                btFriends.setTextColor(getResources().getColor(R.color.white));
                btGuests.setTextColor(getResources().getColor(R.color.blue));
                btFollowers.setTextColor(getResources().getColor(R.color.blue));
                btRecommends.setTextColor(getResources().getColor(R.color.blue));

                btFriends.setEnabled(false);
                btGuests.setEnabled(true);
                btFollowers.setEnabled(true);
                btRecommends.setEnabled(true);

                break;
            case FRIENDS:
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
            case MAP:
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
            case PROFILE:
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


        // In the layout editor preview the padding step is skipped.
        if (isInEditMode()) return;
        // Reapplied after each background change, because a new background drawable can replace a
        // view's padding. Every button gets the same 10dp on all sides.
        final int paddingValue = Utils.dpToPx(10);
        btFriends.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
        btGuests.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
        btFollowers.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
        btRecommends.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
    }

    /**
     * Selects by index. An unknown index is ignored, so current, the styling and the listener stay
     * untouched.
     */
    public void setSelected(int index, boolean isNotify) {

        switch (index) {
            case MESSAGES:
                selectFriends(isNotify);
                break;
            case FRIENDS:
                selectGuests(isNotify);
                break;
            case MAP:
                selectFollowers(isNotify);
                break;
            case PROFILE:
                selectRecommends(isNotify);
                break;
        }


    }

    /**
     * Selects without notifying, so the switch can follow a change made elsewhere without calling
     * the listener.
     */
    public void setSelected(int index) {
        setSelected(index, false);
    }

    public int getSelected() {
        return current;
    }

    public void setUnreadItems(int countUnreadMessages, int countNotifyPosts) {
    }

    /**
     * Receives the new index, 0 to 3, after the buttons have been restyled.
     */
    public interface OnChangeSelectedItemListener {
        void OnChangeSelectedItem(int index);
    }

    public MainMenuSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public MainMenuSwitcher(Context context) {
        super(context);
        init();
    }
}
