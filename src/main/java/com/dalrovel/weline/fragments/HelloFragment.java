/*
 * Shows a four-slide welcome pager with a circle indicator and an enter button that opens the
 * login screen. onCreate builds the adapter from a fixed slide list. onCreateView finds the views,
 * and every onResume attaches the adapter to the pager and the indicator. That order means
 * onResume needs the views from onCreateView. onActivityResult finishes the host activity when it
 * sees the login request code with RESULT_OK. Auto-advance works by a SlideTask posting WHAT to
 * slideHandler, which calls slide() to step to the next slide and wrap back to the first.
 */
package com.dalrovel.weline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.weline.LoginActivity;
import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimplePagerAdapter;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.tools.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class HelloFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tags the login request so onActivityResult reacts only to its reply.
     */
    private final int REQ_CODE = 0xFF;

    private HelloAdapter adapter;
    private ViewPager vpHello;
    private CirclePageIndicator cpiHello;
    private Button bEnter;


    /**
     * Message code that slideHandler acts on. Any other code is ignored.
     */
    private int WHAT = 555;
    private int DELAY = 5000;
    /**
     * Equals DELAY, which is 5000.
     */
    private int PERIOD = DELAY * 1;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * slide() runs there and not on a Timer thread.
     */
    private Handler slideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT) {
                slide();
            }
        }
    };

    public static HelloFragment newInstance () {
        return new HelloFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here and reused on every resume.
        adapter = new HelloAdapter(getActivity(), getSlides());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having already set vpHello and cpiHello.
        vpHello.setAdapter(adapter);
        cpiHello.setViewPager(vpHello);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_hello, container, false));
    }

    private View initUI(View v) {
        vpHello = (ViewPager) v.findViewById(R.id.hello_vp_slides);
        cpiHello = (CirclePageIndicator) v.findViewById(R.id.hello_cpi_slides);
        bEnter = (Button) v.findViewById(R.id.hello_btn_enter);
        // The fragment handles the click itself and dispatches on the view id in onClick.
        bEnter.setOnClickListener(this);
        return v;
    }

    /**
     * The fourth slide has image id 0, which instantiateItem treats as no image, and it reuses the
     * third text.
     */
    private List<Slide> getSlides() {
        List<Slide> slides = new ArrayList<>();
        slides.add(new Slide(R.drawable.scr1,R.string.welcome_text_1));
        slides.add(new Slide(R.drawable.scr2,R.string.welcome_text_2));
        slides.add(new Slide(R.drawable.scr3, R.string.welcome_text_3));
        slides.add(new Slide(0, R.string.welcome_text_3));
        return slides;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request finishing with RESULT_OK closes the activity. A cancel leaves the
        // welcome screen showing.
        if (requestCode == REQ_CODE && resultCode == Activity.RESULT_OK)
            getActivity().finish();
    }

    private void showLoginScreen() {
        // Started through the host activity with REQ_CODE, which onActivityResult matches.
        this.getActivity().startActivityForResult(new Intent(this.getActivity(), LoginActivity.class), REQ_CODE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hello_btn_enter:
                showLoginScreen();
                break;
            default:
                break;
        }
    }

    class HelloAdapter extends SimplePagerAdapter<Slide> {

        public HelloAdapter(Context c, List<Slide> data) {
            super(c, data);
        }

        @Override
        public Object instantiateItem(ViewGroup vp, int position) {
            // Inflated with no parent and added to the pager by hand below.
            View v = mInflater.inflate(R.layout.item_slide, null);
            ImageView iv = (ImageView) v.findViewById(R.id.item_slide_iv);
            TextView tv = (TextView) v.findViewById(R.id.item_slide_tv);

            final Slide current = items.get(position);
            // Id 0 clears the drawable, so a recycled view cannot keep an old image.
            if (current.getResId() != 0)
                iv.setImageResource(current.getResId());
            else
                iv.setImageDrawable(null);
            if (current.getTextId() != 0) {
                tv.setText(current.getTextId());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Text placement depends on the page index. Page 0 is top-right, pages 1 and 3 are
                // centered right, and page 2 is bottom-right. Any later page gets only the
                // margins.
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
                // Margins are given in dp and converted to pixels. The left margin of 80 dp keeps
                // the text away from the left edge.
                lp.topMargin = Utils.dpToPx(HelloFragment.this.getActivity(), 30);
                lp.leftMargin = Utils.dpToPx(HelloFragment.this.getActivity(), 80);
                lp.rightMargin = Utils.dpToPx(HelloFragment.this.getActivity(), 30);
                lp.bottomMargin = Utils.dpToPx(HelloFragment.this.getActivity(), 30);

                tv.setLayoutParams(lp);
            }
            vp.addView(v);
            return v;
        }
    }
    /**
     * Pairs a drawable resource id with a string resource id. A value of 0 in either means that
     * part is left empty.
     */
    class Slide {
        private int resId;
        private int textId;

        public Slide (int resId, int textId) {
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

    /**
     * Runs on a Timer thread, so it only posts a message instead of touching views.
     */
    class SlideTask extends TimerTask {
        @Override
        public void run() {
            slideHandler.sendEmptyMessage(WHAT);
        }
    }

    /**
     * Advances one slide and wraps at the end. With 4 slides, 1 goes to 2 with animation, and 3
     * goes to (3+1)%4 = 0, which jumps back without smooth scrolling. The null check skips calls
     * made before onCreateView.
     */
    private void slide() {
        if (vpHello != null) {
            int curr = vpHello.getCurrentItem();
            int all = adapter.getCount();
            int next = (curr + 1) % all;
            vpHello.setCurrentItem(next, next != 0);
        }
    }
}
