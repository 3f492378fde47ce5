/*
 * Confirmation dialog for buying one sticker. newInstance puts the sticker in the arguments,
 * onCreate reads it back, and onResume fills in the message, price and image. onCreateView also
 * starts fetching the current user's profile through ProfileMgr, and the OK button acts only once
 * that profile has arrived. OK compares the user's balance for the sticker's price type with the
 * price, then either sends the buy request or tells the listener that more currency is needed. The
 * purchase result reaches the listener through onBuyCallback, which can run after the dialog has
 * been dismissed.
 */
package com.dalrovel.weline.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.net.model.stickers.Sticker;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.ProfileMgr;
import com.seppius.i18n.plurals.PluralResources;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BuyStickerDialog extends DialogFragment {

    /**
     * Read from the arguments in onCreate; fill and the OK handler dereference it, so the dialog
     * must be created through newInstance.
     */
    private Sticker mSticker;
    /**
     * Null until the profile callback succeeds; if the fetch fails it stays null.
     */
    private FullUserData me;

    /**
     * Optional; every call site checks it for null.
     */
    private OnStickerListener listener;

    private TextView tvMessage;
    private TextView tvPrice;
    private ImageView ivSticker;
    private Button bOk;
    private Button bCancel;

    public static BuyStickerDialog newInstance(Sticker sticker) {
        BuyStickerDialog frag = new BuyStickerDialog();
        Bundle bundle = new Bundle();
        // Stored in the Bundle under ARGS.STICKER, so the Sticker must be Serializable; it is
        // restored with the fragment after recreation.
        bundle.putSerializable(ARGS.STICKER, sticker);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mSticker = (Sticker) args.getSerializable(ARGS.STICKER);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is done here rather than in onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fetched each time the view is created; a failure is ignored, which leaves me null and
        // makes the OK button do nothing.
        ProfileMgr.get(new Callback<FullUserData>() {
            @Override
            public void success(FullUserData data, Response response) {
                me = data;
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });

        return initUI(inflater.inflate(R.layout.dialog_buy_sticker, container, false));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filling in onResume rather than onCreateView repeats it each time the dialog returns to
        // the foreground.
        fill();
    }

    private View initUI(View v) {
        bOk = (Button) v.findViewById(R.id.dialog_sticker_bt_ok);
        bOk.setOnClickListener(onOkClickListener);

        bCancel = (Button) v.findViewById(R.id.dialog_sticker_bt_cancel);
        bCancel.setOnClickListener(onCancelClickListener);

        ivSticker = (ImageView) v.findViewById(R.id.dialog_sticker_st);
        tvMessage = (TextView) v.findViewById(R.id.dialog_sticker_msg);
        tvPrice = (TextView) v.findViewById(R.id.dialog_sticker_price);
        return v;
    }

    private View.OnClickListener onOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks made before the profile arrives do nothing and leave the dialog open.
            if (me != null) {
                int money = 0;
                // price type 1 is paid in coins, anything else in rating
                if (mSticker.price_type == 1) {
                    money = me.coins;
                } else {
                    money = me.rating;
                }
                // An equal balance is enough: with a price of 50 and a balance of 50, the buy
                // request is sent.
                if (money >= mSticker.price) {
                    API.getInstance().stickers().buy(mSticker.sticker_id, onBuyCallback);
                } else {
                    if (listener != null) {
                        // Passes the price type so the listener knows which currency ran short.
                        listener.onPurchases(mSticker.price_type);
                    }
                    WelineApp.toast(R.string.gift_no_enough);
                }
                // The dialog is dismissed in both cases; the buy result arrives later through
                // onBuyCallback.
                dismiss();
            }
        }
    };

    private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private Callback<SimpleResponse> onBuyCallback = new Callback<SimpleResponse>() {
        @Override
        public void success(SimpleResponse simpleResponse, Response response) {
            if (listener != null) {
                // Reports success only when the response status equals 1; any other value reaches
                // the listener as false.
                listener.onBuy(simpleResponse.status == 1);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Network errors are only logged; the listener is not called.
            retrofitError.printStackTrace();
        }
    };

    private void fill() {
        // Coin prices use a plural string chosen by the price, so a price of 5 selects the form
        // for 5 and formats 5 into it; exceptions from the plural library are caught, and the
        // message then keeps its previous text.
        if (mSticker.price_type == 1) {
            try {
                PluralResources pr = new PluralResources(getResources());
                tvMessage.setText(pr.getQuantityString(R.plurals.coins_gift, mSticker.price,
                        mSticker.price));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tvMessage.setText(getString(R.string.gift_tpl_rating, mSticker.price));
        }
        // Concatenating with an empty string turns the int price into text, so setText treats it
        // as text and not as a resource id.
        tvPrice.setText("" + mSticker.price);
        PicassoLoader.load(mSticker.image).into(ivSticker);
    }

    public interface OnStickerListener {
        void onBuy(boolean isSuccess);
        void onPurchases(int type);
    }

    public OnStickerListener getListener() {
        return listener;
    }

    public void setListener(OnStickerListener listener) {
        this.listener = listener;
    }

    public BuyStickerDialog listener(OnStickerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    public static class ARGS {
        public static final String STICKER = "sticker";
    }
}
