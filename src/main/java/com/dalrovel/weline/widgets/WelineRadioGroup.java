/*
 * Builds a horizontal radio group from a string array named in XML, with one text-only radio per
 * string. The radios have equal width, and thin dividers can go between them. The two-argument
 * constructor reads the styling attributes once, and addButton applies them to every radio.
 * Checking a radio, by a tap or through setSelected, stores its index in current and reports it to
 * the OnRadioGroupListener. The one-argument constructor builds no radios, so that group stays
 * empty.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalrovel.weline.R;

public class WelineRadioGroup extends RadioGroup {

    public static final String TAG = "WRG";

    /**
     * An index among the labels, not among the child views. It stays 0 until a radio is checked.
     */
    private int current = 0;

    private String[] items;

    private OnRadioGroupListener listener;

    private int itemTextSize = 7;
    private int itemGravity = Gravity.CENTER;
    private int itemPadding = 5;
    private int itemBackground = 0;
    private int itemTextColor = 0;

    private int itemDividerColor = 0;
    private int itemDividerWidth = 4;

    private LayoutParams params;

    public WelineRadioGroup(Context context) {
        super(context);
    }

    public WelineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WelineRadioGroup, 0, 0);
            final Resources res = getResources();
            if(a != null) {
                final String[] placeholders = new String[] {"1", "2", "3"};
                final int id = a.getResourceId(R.styleable.WelineRadioGroup_items, 0);
                // In the layout editor, or when resources are null, the labels "1", "2" and "3"
                // are used instead of the array.
                items = (isInEditMode() || res == null) ? placeholders : res.getStringArray(id);
                itemTextSize = a.getDimensionPixelSize(R.styleable.WelineRadioGroup_itemTextSize, itemTextSize);
                itemGravity = a.getInt(R.styleable.WelineRadioGroup_itemGravity, itemGravity);
                // Dimensions come back in pixels and the cast truncates, e.g. 5.7 px becomes 5.
                itemPadding = (int) a.getDimension(R.styleable.WelineRadioGroup_itemInnerPadding, itemPadding);
                itemBackground = a.getResourceId(R.styleable.WelineRadioGroup_itemBackground, itemBackground);
                itemTextColor = a.getResourceId(R.styleable.WelineRadioGroup_itemTextColor, itemTextColor);

                itemDividerColor = a.getResourceId(R.styleable.WelineRadioGroup_itemDividerColor, itemDividerColor);
                itemDividerWidth = (int) a.getDimension(R.styleable.WelineRadioGroup_itemDividerWidth, itemDividerWidth);
            }
        } catch (Exception e) {
        } finally {
            if(a != null) {
                a.recycle();
            }
        }

        // Radios are built only when labels were read. A failed attribute read leaves items null
        // and the group empty.
        if(items != null)
            createContent();
    }

    private void createContent() {
        setOrientation(LinearLayout.HORIZONTAL);
        // Weight 1 on each radio shares the width equally, and every radio reuses this same params
        // object.
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER_VERTICAL;
        final int count = items.length;
        for (int i = 0; i < count; i++)
            addButton(items[i], i, count);
    }

    private void addButton(String label, final int pos, final int count) {
        AutoResizeRadioButton radio = new AutoResizeRadioButton(getContext());
        radio.setSingleLine(true);
        radio.setClickable(true);
        radio.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

        radio.setGravity(itemGravity);
        if(itemBackground != 0)
            radio.setBackgroundResource(itemBackground);
        // The transparent drawable hides the radio circle, so only the text and background show.
        radio.setButtonDrawable(android.R.color.transparent);

        radio.setText(label);

        final Resources res = getResources();
        if ((res != null) && (itemTextColor != 0)) {
            // A ColorStateList lets the text color change with the radio's state.
            final ColorStateList colors = res.getColorStateList(itemTextColor);
            radio.setTextColor(colors);
        }

        radio.setLayoutParams(params);

        radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Only the newly checked radio acts; the callback for the radio being unchecked is
                // ignored.
                if(checked) {
                    current = pos;
                    if(listener != null)
                        listener.onChange(pos);
                }
            }
        });
        addView(radio);

        // Every radio except the last gets a divider after it, e.g. three labels give radio,
        // divider, radio, divider, radio.
        if((res != null) && (itemDividerColor != 0) && (count != 1) && (pos != count-1)) {
            ImageView divider = new ImageView(getContext());
            divider.setBackgroundColor(res.getColor(itemDividerColor));
            divider.setLayoutParams(new LinearLayout.LayoutParams(itemDividerWidth, LayoutParams.MATCH_PARENT));
            addView(divider);
        }
    }

    public int getSelected() {
        return current;
    }

    public void setSelected(int select) {
        // Out-of-range values are ignored, and so is any value when there are no labels (no
        // radios). The loop skips dividers by counting only RadioButton children, so select 1
        // picks the second radio even if a divider sits before it.
        if((items != null) && (select >= 0) && (select < items.length)) {
            int count = getChildCount();
            int btnCount = 0;
            for(int i=0;i<count;i++) {
                final View v = getChildAt(i);
                if(v instanceof RadioButton) {
                    btnCount++;
                    // setChecked fires the radio's own listener, which updates current and
                    // notifies the listener. If that radio is already checked, nothing fires.
                    if(btnCount == select + 1) {
                        ((RadioButton)v).setChecked(true);
                        return;
                    }
                }
            }
        }
    }

    public void setOnRadioGroupListener(OnRadioGroupListener listener) {
        this.listener = listener;
    }

    public interface OnRadioGroupListener {
        void onChange(int position);
    }

}
