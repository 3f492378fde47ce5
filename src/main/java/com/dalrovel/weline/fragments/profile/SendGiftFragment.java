/*
 * Shows one gift and its recipient, and sends the gift when the button is pressed. newInstance
 * stores both objects as serializable arguments and onCreate reads them back. onResume then fills
 * the views from them, so the fragment must be created through newInstance or setData has no gift
 * or user to read. Sending posts the trimmed text and the anonymity flag through the gifts API and
 * keeps the progress indicator up until the callback completes. On success it raises a gift-sent
 * event, reloads the profile and tells the optional listener.
 */
package com.dalrovel.weline.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Gift;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.gifts.SendGiftResponse;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.ProfileMgr;

import retrofit.client.Response;

/**
 * Sends the picked gift to a user, with an optional text and optionally anonymously; the server
 * charges its price.
 */
public class SendGiftFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Keys of the arguments bundle, written by newInstance and read back in onCreate.
     */
    public static class ARGS {
        public static final String GIFT = "gift";
        public static final String USER = "user";
    }

    private Gift gift;
    private User user;

    private ImageView ivGift, ivAvatar;
    private TextView tvPrice, tvUser;
    private EditText etText;
    private CheckBox cbAnonim;
    private Button btnSend;

    /**
     * Optional and set through listener(...); when it is null, nobody is told after a successful
     * send.
     */
    private SendGiftFragmentListener listener;

    public static SendGiftFragment newInstance(Gift gift, User user) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS.GIFT, gift);
        args.putSerializable(ARGS.USER, user);
        SendGiftFragment fragment = new SendGiftFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, gift and user stay null.
        Bundle args = getArguments();
        if (args != null) {
            gift = (Gift) args.getSerializable(ARGS.GIFT);
            user = (User) args.getSerializable(ARGS.USER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return initUI(inflater.inflate(R.layout.fragment_send_gift, container, false));
    }

    private View initUI(View v) {
        ivGift = (ImageView) v.findViewById(R.id.send_gift_iv_gift);
        tvPrice = (TextView) v.findViewById(R.id.send_gift_tv_price);
        ivAvatar = (ImageView) v.findViewById(R.id.send_gift_iv_avatar);
        tvUser = (TextView) v.findViewById(R.id.send_gift_tv_user);
        etText = (EditText) v.findViewById(R.id.send_gift_et_text);
        cbAnonim = (CheckBox) v.findViewById(R.id.send_gift_cb_anonim);
        btnSend = (Button) v.findViewById(R.id.send_gift_btn_send);
        // This is the only view given this click listener, so onClick needs just the send button's
        // case.
        btnSend.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.send_gift_title);
        // Runs on every resume, so the views are filled again each time the fragment comes back to
        // the foreground.
        setData();
    }

    private void setData() {
        PicassoLoader.load(gift.image)
                .placeholder(R.color.light_blue)
                .into(ivGift);
        // Appending an empty string turns the price into text for display.
        tvPrice.setText(gift.price + "");
        // Price type 1 is paid in coins, any other in rating.
        int icon = gift.price_type == 1 ? R.drawable.coin_money : R.drawable.like_mini;
        // The currency icon goes to the right of the price, sized to the drawable's own bounds.
        tvPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);

        tvUser.setText(user.getFullName());
        // Without an avatar the default picture is set directly, and no image is loaded.
        if (user.isAvatar())
            PicassoLoader.load(user.getAvatarSmall())
                    .placeholder(R.drawable.ava_default)
                    .into(ivAvatar);
        else
            ivAvatar.setImageResource(R.drawable.ava_default);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_gift_btn_send:
                send();
                break;
        }
    }

    private void send() {
        // Trimmed, so a text of only spaces is sent as an empty string.
        String text = etText.getText().toString().trim();
        // 1 marks an anonymous gift, as UserGiftDialog reads it.
        byte anonim = (byte) (cbAnonim.isChecked() ? 1 : 0);

        // The matching hideProgress is in onComplete below.
        showProgress();
        API.getInstance().gifts().send(user.uid, gift.gift_id, anonim, text, new RetrofitTextCallback<SendGiftResponse>() {
            @Override
            public int getSuccessMessage() {
                return R.string.send_gift_toast_ok;
            }

            @Override
            public int getErrorMessage() {
                return R.string.send_gift_toast_err;
            }

            // Hides the progress whatever the value of success is, so the indicator goes away
            // after a failure too.
            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                hideProgress();
            }

            @Override
            public void onSuccess(SendGiftResponse body, Response response) {
                super.onSuccess(body, response);
                // The id comes from the server's reply to this send.
                Notifier.eventGiftSent(body.response.id);
                // The price was charged, so the cached balance is reloaded.
                ProfileMgr.refresh();
                if (listener != null)
                    listener.onGiftSent();
            }
        });
    }

    /**
     * Returns this so the call can be chained, as in newInstance(gift, user).listener(l).
     */
    public SendGiftFragment listener(SendGiftFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Called only from onSuccess, after the server accepted the gift.
     */
    public static interface SendGiftFragmentListener {
        void onGiftSent();
    }
}
