/*
 * Shows a playback position bar with two time labels: total time on the left, and remaining time
 * with a leading minus on the right. Callers push times in seconds through setTime, setTotalTime
 * and setCurrentTime, and the widget turns the position into a 0..100 percent on the bar. A user
 * drag goes to PlayerControls.seek as a percent. While the thumb is held, the isSeeking flag stops
 * incoming position updates from moving the bar or the remaining label. setTotalTime should run
 * before setCurrentTime, because both the percent and the remaining time use the stored total.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.player.PlayerControls;
import com.dalrovel.weline.tools.Utils;

public class PlayerSeekBarWidget extends RelativeLayout {

    TextView tvTotalTime, tvRemainingTime;
    SeekBar sbSeek;

    private float textSize = 16;

    /**
     * Times are whole seconds, the unit getStringTime formats. mTotalTime is the divisor for the
     * bar percent.
     */
    int mTotalTime = 0;
    int mCurrentTime = 0;

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, that is, while the user
     * holds the thumb.
     */
    boolean isSeeking = false;

    public PlayerSeekBarWidget(Context context) {
        super(context);
        init();
    }

    public PlayerSeekBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // create total time textview
        tvTotalTime = new TextView(getContext());
        // Each label gets an id so the seek bar's RIGHT_OF and LEFT_OF rules can refer to it.
        tvTotalTime.setId(100500);
        tvTotalTime.setTextColor(getResources().getColor(R.color.white));
        tvTotalTime.setTextSize(textSize);
        tvTotalTime.setText("00:00");

        // create remaining time textview
        tvRemainingTime = new TextView(getContext());
        tvRemainingTime.setId(100501);
        tvRemainingTime.setTextSize(textSize);
        tvRemainingTime.setTextColor(getResources().getColor(R.color.white));
        tvRemainingTime.setText("00:00");

        // create seek bar
        sbSeek = new SeekBar(getContext());
        sbSeek.setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar));
        sbSeek.setThumb(getResources().getDrawable(R.drawable.seek_thumb));
        sbSeek.setId(101500);
        sbSeek.setOnSeekBarChangeListener(onSeekChangeListener);
        // dpToPx runs only outside the layout editor, so the preview keeps the bar's default
        // padding.
        if(!isInEditMode()) {
            sbSeek.setPadding(Utils.dpToPx(15), 0, Utils.dpToPx(15), 0);
        }

        sbSeek.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops the parent, such as a scrolling container, from taking over the
                        // drag until the finger lifts.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Passes the event to the seek bar's own handling so the thumb still moves and the
                // change listener still fires. Returning true keeps the rest of the gesture coming
                // to this listener.
                v.onTouchEvent(event);
                return true;
            }
        });

        // configure views
        RelativeLayout.LayoutParams paramsTotal = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTotal.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        // The bar sits right of the total label and left of the remaining label, so MATCH_PARENT
        // fills only the gap between them.
        RelativeLayout.LayoutParams paramsSeek = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsSeek.addRule(RelativeLayout.RIGHT_OF, tvTotalTime.getId());
        paramsSeek.addRule(RelativeLayout.LEFT_OF, tvRemainingTime.getId());

        RelativeLayout.LayoutParams paramsRemaining = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsRemaining.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        addView(tvTotalTime, paramsTotal);
        addView(sbSeek, paramsSeek);
        addView(tvRemainingTime, paramsRemaining);
    }

    public void setTime(int total, int current) {
        setTotalTime(total);
        setCurrentTime(current);
    }

    public void setTotalTime(int total) {
        mTotalTime = total;
        tvTotalTime.setText(getStringTime(mTotalTime));
        // The bar always works in percent, so its max is 100 whatever the total is.
        sbSeek.setMax(100);
    }

    public void setCurrentTime(int current) {
        mCurrentTime = current;
        // While the user drags, the new time is only stored, and the bar and label follow the
        // thumb instead.
        if(!isSeeking) {
            seekCurrentTime(mCurrentTime);
            // Example: total 200 and current 50 give 50 / 200f * 100 = 25, so progress is 25 and
            // the label reads -02:30.
            int percents = (int) (mCurrentTime / (float)mTotalTime * 100);
            sbSeek.setProgress(percents);
        }
    }

    public void setBuffer(int buf) {
        // Secondary progress is drawn on the same 0..100 scale as the main progress.
        sbSeek.setSecondaryProgress(buf);
    }

    private void seekCurrentTime(int current) {
        mCurrentTime = current;
        tvRemainingTime.setText("-" + getStringTime(mTotalTime - mCurrentTime));
    }

    private String getStringTime(int sec) {
        // Example: 125 gives m 2 and s 5, so "02:05". A negative input such as -30 gives m 0 with
        // s clamped to 0, so "00:00". Minutes of 100 or more print without padding, e.g. 6000
        // gives "100:00".
        int m = sec / 60;
        int s = sec - m * 60;
        if(s < 0) {
            s = 0;
        }
        if(m < 0) {
            m = 0;
        }

        String time = "";
        time += m < 10 ? "0" + m : m;
        time += ":";
        time += s < 10 ? "0" + s : s;

        return time;
    }

    private SeekBar.OnSeekBarChangeListener onSeekChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
            Log.i("Seek", "onStopTrackingTouch");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
            Log.i("Seek", "onStartTrackingTouch");
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs only for user changes. The setProgress call in setCurrentTime arrives with
            // fromUser false, so it never loops back into a seek.
            if(fromUser) {
                // Here progress is the 0..100 bar value: the label gets it in seconds, seek gets it
                // as such.
                seekCurrentTime(progress * mTotalTime / 100);
                Log.i("Seek", "onProgressChanged");

                PlayerControls.seek(true, progress);
            }
        }
    };

}
