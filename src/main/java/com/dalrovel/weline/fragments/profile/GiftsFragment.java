/*
 * Shows a paged grid of gifts meant for a given user and sends a tap either to a gift-picked
 * listener or to a purchases listener, depending on whether the viewer's own balance covers the
 * price. The recipient arrives as a serialized argument. Each resume sets the title and asks
 * ProfileMgr for the viewer's profile, which fills the balance label and the me field that
 * checkPrice reads. The gift list is requested only while no adapter exists. Once an adapter is
 * built, later resumes just reattach it to the pager and the indicator.
 */
package com.dalrovel.weline.fragments.profile;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.profile.GiftsAdapter;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.logic.listeners.GiftListener;
import com.dalrovel.weline.logic.listeners.PurchasesListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Gift;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.gifts.GiftsResponse;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.tools.Utils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GiftsFragment extends BaseFragment {

    public static class ARGS {
        public static final String USER = "user";
    }

    private ViewPager vpGifts;
    private TextView tvInfo;
    private PageIndicator cpiGifts;
    private GiftsAdapter adapter;

    /**
     * user is the recipient read from the arguments; me is the viewer's own profile, set only by
     * the setInfo callback.
     */
    private FullUserData user, me;

    private PurchasesListener purchasesListener;

    private GiftsFragmentListener listener;

    /**
     * The recipient goes into the fragment arguments rather than a field, so onCreate can read it
     * back when the framework recreates the fragment.
     */
    public static GiftsFragment newInstance(FullUserData user){
        GiftsFragment f = new GiftsFragment();

        Bundle b = new Bundle();
        b.putSerializable(ARGS.USER, user);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null){
            user = (FullUserData) args.getSerializable(ARGS.USER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_gifts, container, false));
    }

    private View initUI(View v){
        vpGifts = (ViewPager) v.findViewById(R.id.pager);
        tvInfo = (TextView) v.findViewById(R.id.info);

        cpiGifts = (CirclePageIndicator) v.findViewById(R.id.indicator);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.gifts_title);
        setInfo();

        // A null adapter means no gift list has arrived yet. Otherwise the cached adapter is
        // attached to the pager of the newly inflated view, so no new request is made.
        if (adapter == null){
            load();
        }else{
            vpGifts.setAdapter(adapter);
            cpiGifts.setViewPager(vpGifts);
        }
    }

    private void load(){
        // Asks for up to 100 gifts from offset 0. A failure or a response that is not OK leaves
        // adapter null, so the next onResume asks again.
        API.getInstance().gifts().getAll(100, 0, new Callback<GiftsResponse>() {
            @Override
            public void success(final GiftsResponse giftsResponse, Response response) {
                if (giftsResponse.isOK()){
                    // Posting queues setData on the pager's message queue, so it runs on the main
                    // thread after work already queued there, before it reads the pager height.
                    vpGifts.post(new Runnable() {
                        @Override
                        public void run() {
                            setData(giftsResponse.response);
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    private void setData(List<Gift> gifts) {
        if (vpGifts != null) {
            // One cell is a sixth of Utils.width plus 35 dp. If Utils.width returns 1080 and
            // Utils.dpToPx(35) returns 105, a cell is 180 + 105 = 285 px.
            int sizeOneElement = Utils.width(cont) / 6 + Utils.dpToPx(35);
            // Whole rows that fit times 3: a 1140 px pager gives 1140 / 285 = 4 rows, so 12. A
            // pager not yet laid out has height 0, which gives 0.
            int countElements = ((vpGifts.getHeight() / sizeOneElement) * 3);

            adapter = new GiftsAdapter(getActivity(), gifts, countElements, new GiftListener() {
                @Override
                public void onGift(Gift gift) {
                    checkPrice(gift);
                }
            });
            vpGifts.setAdapter(adapter);
            cpiGifts.setViewPager(vpGifts);
        }
    }

    private void checkPrice(Gift gift) {
        // me stays null until the profile callback in setInfo has succeeded; until then the
        // balance is unknown and a tap does nothing.
        if (me == null) return;
        int userMoney;
        // price_type 1 is checked against coins; every other value is checked against rating.
        if (gift.price_type == 1) {
            userMoney = me.coins;
        }else {
            userMoney = me.rating;
        }

        // A balance equal to the price is enough: price 50 with 50 coins goes to onGiftPicked.
        if (userMoney >= gift.price){
            if (listener != null)
                listener.onGiftPicked(gift, user);
        }else{
            // On a shortfall, the price type is passed on so the host knows which balance fell
            // short.
            if (purchasesListener != null)
                purchasesListener.onPurchases(gift.price_type);
        }
    }

    private void setInfo(){
        ProfileMgr.get(new Callback<FullUserData>() {
            @Override
            public void success(FullUserData user, Response response) {
                // ProfileMgr hands a failed load on as null; an answer for a screen that is gone
                // is dropped.
                if (user == null || !isAdded()) return;
                // From here on, checkPrice can compare prices against this balance.
                me = user;
                tvInfo.setText(getString(R.string.rating_money_total, user.rating, user.coins));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
            }
        });
    }

    public PurchasesListener getPurchasesListener() {
        return purchasesListener;
    }

    public void setPurchasesListener(PurchasesListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * Chainable forms of the setters, so the listeners can be attached straight after newInstance.
     */
    public GiftsFragment purchasesListener(PurchasesListener purchasesListener) {
        this.purchasesListener = purchasesListener;

        return this;
    }

    public GiftsFragmentListener getListener() {
        return listener;
    }

    public void setListener(GiftsFragmentListener listener) {
        this.listener = listener;
    }

    public GiftsFragment listener(GiftsFragmentListener listener) {
        this.listener = listener;

        return this;
    }

    public static interface GiftsFragmentListener{
        void onGiftPicked(Gift gift, User u);
    }

}
