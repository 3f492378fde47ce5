/*
 * Shows a welcome slideshow of four pages with a page indicator and an Enter button that opens the
 * login screen. Each page gets a picture and a caption, and the caption is placed in a different
 * spot on each page. When login returns success, this screen closes itself. A handler and a
 * TimerTask can move the pager forward one page at a time, wrapping back to the first page.
 */
package com.dalrovel.weline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.weline.adapters.base.SimplePagerAdapter;
import com.dalrovel.weline.tools.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HelloActivity extends ActionBarActivity implements View.OnClickListener {

    private final int REQ_CODE = 0xFF;

    private ViewPager vpHello;
    private Button bEnter;
    private HelloAdapter adapter;
    private CirclePageIndicator cpiHello;
    private Timer slideTimer;

    private int WHAT = 555;
    private int DELAY = 5 * 1000;
    private int PERIOD = 5 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);

        vpHello = (ViewPager) findViewById(R.id.hello_vp_slides);
        cpiHello = (CirclePageIndicator) findViewById(R.id.hello_cpi_slides);

        bEnter = (Button) findViewById(R.id.hello_btn_enter);
        bEnter.setOnClickListener(this);

        // The adapter is built once here. onResume attaches it to the pager and indicator each
        // time the screen comes back.
        adapter = new HelloAdapter(this, getSlides());
    }

    @Override
    public void onResume() {
        super.onResume();

        vpHello.setAdapter(adapter);
        cpiHello.setViewPager(vpHello);
        slideTimer = new Timer();
        slideTimer.schedule(new SlideTask(), DELAY, PERIOD);
    }

    @Override
    public void onPause() {
        super.onPause();
        slideTimer.cancel();
    }

    private List<Slide> getSlides() {
        List<Slide> slides = new ArrayList<Slide>();
        slides.add(new Slide(R.drawable.scr1, R.string.welcome_text_1));
        slides.add(new Slide(R.drawable.scr2, R.string.welcome_text_2));
        slides.add(new Slide(R.drawable.scr3, R.string.welcome_text_3));
        // The fourth page has no image (resId 0) and reuses the third caption.
        slides.add(new Slide(0, R.string.welcome_text_3));
        return slides;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishing only after a successful login means going back from login without success
        // returns to this slideshow.
        if (requestCode == REQ_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void showLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, REQ_CODE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hello_btn_enter:
                showLoginScreen();
                break;
        }
    }

    private Handler slideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages whose what equals WHAT advance the slides. SlideTask posts here from
            // its timer thread so the pager is changed on this handler's thread.
            if (msg.what == WHAT) {
                slide();
            }
        }
    };

    class SlideTask extends TimerTask {
        @Override
        public void run() {
            slideHandler.sendEmptyMessage(WHAT);
        }
    }

    private void slide() {
        if (vpHello != null) {
            int current = vpHello.getCurrentItem();
            int size = adapter.getCount();
            // Moves forward with wrap-around. With four pages, going from page 3 gives (3 + 1) % 4
            // = 0, and the jump back to page 0 is not animated because smooth scroll is off when
            // next is 0.
            int next = (current + 1) % size;

            vpHello.setCurrentItem(next, next != 0);
        }
    }

    class HelloAdapter extends SimplePagerAdapter<Slide> {

        public HelloAdapter(Context context, List<Slide> data) {
            super(context, data);
        }

        @Override
        public Object instantiateItem(ViewGroup vp, int position) {
            // The page is inflated without a parent, added to the pager, and returned as the key
            // for this position.
            final View v = mInflater.inflate(R.layout.item_slide, null);
            final ImageView iv = (ImageView) v.findViewById(R.id.item_slide_iv);
            final TextView tv = (TextView) v.findViewById(R.id.item_slide_tv);

            Slide current = items.get(position);
            // A zero id means the slide has no image or no text. The image is cleared, and text
            // layout is skipped.
            if (current.getResId() != 0) {
                iv.setImageResource(current.getResId());
            } else {
                iv.setImageDrawable(null);
            }
            if (current.getTextId() != 0) {
                tv.setText(current.getTextId());

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Caption placement depends on the page index: top right on page 0, vertically
                // centred on the right on pages 1 and 3, and bottom right on page 2. The switch
                // has no default, so a fifth page would only get the margins.
                switch (position) {
                    case 0:
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case 1:
                        lp.addRule(RelativeLayout.CENTER_VERTICAL);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case 2:
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case 3:
                        lp.addRule(RelativeLayout.CENTER_VERTICAL);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                }
                lp.topMargin = Utils.dpToPx(30);
                // The left margin is larger than the others (80 dp against 30 dp).
                lp.leftMargin = Utils.dpToPx(80);
                lp.rightMargin = Utils.dpToPx(30);
                lp.bottomMargin = Utils.dpToPx(30);
                tv.setLayoutParams(lp);
            }

            vp.addView(v);
            return v;
        }
    }

    /**
     * Holds the drawable and string resource ids for one page. Zero in either field means that
     * part is absent.
     */
    class Slide {
        private int resId;
        private int textId;

        public Slide(int resId, int textId) {
            this.resId = resId;
            this.textId = textId;
        }

        public int getResId() {
            return resId;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public int getTextId() {
            return textId;
        }

        public void setTextId(int textId) {
            this.textId = textId;
        }
    }
}
