/*
 * Shows a received gift in an untitled dialog with the sender's name or an anonymous label, the
 * gift's text and its image. The gift travels through the arguments, is read in onCreate and is
 * drawn in onResume. Tapping the name closes the dialog and opens the sender's profile through
 * BaseUserListener, except for anonymous gifts, and the close label only dismisses.
 */
package com.dalrovel.weline.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.logic.listeners.BaseUserListener;
import com.dalrovel.weline.net.model.common.Gift;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.PicassoLoader;

public class UserGiftDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "UserGiftDialog";

    public static class ARGS {
        /**
         * Private, so only this class builds or reads the bundle.
         */
        private static final String GIFT = "GIFT";
    }

    private Gift gift;
    private TextView tvName;
    private TextView tvText;
    private ImageView ivGift;
    private TextView tvClose;
    private BaseUserListener listener;

    /**
     * putSerializable compiles here because Gift is Serializable.
     */
    public static UserGiftDialog newInstance(Gift gift) {
        final UserGiftDialog f = new UserGiftDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARGS.GIFT, gift);
        f.setArguments(args);
        return f;
    }

    public UserGiftDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            gift = (Gift) args.getSerializable(ARGS.GIFT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added, and onCreateDialog runs
        // before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.dialog_gift, container, false));
    }

    private View initUI(View v) {
        tvName = (TextView) v.findViewById(R.id.gift_user);
        tvName.setOnClickListener(this);
        tvText = (TextView) v.findViewById(R.id.gift_text);
        ivGift = (ImageView) v.findViewById(R.id.gift_img);
        tvClose = (TextView) v.findViewById(R.id.gift_close);
        tvClose.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gift_user:
                // Anonymous gifts (anonim == 1) ignore the tap on the name, and the dialog stays
                // open.
                if ((listener != null) && (gift != null) && (gift.anonim != 1)) {
                    // Dismisses before calling the listener, so the profile opens with the dialog
                    // already closing.
                    dismiss();
                    listener.onProfile(gift.user);
                }
                break;
            case R.id.gift_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes gift was set through newInstance; with no arguments gift is null and setData
        // throws.
        setData();
    }

    private void setData() {
        // A gift marked anonymous, or one with no user, shows the anonymous label, so a null user
        // is never dereferenced here.
        String name = ((gift.anonim == 1) || (gift.user == null)) ?
                getString(R.string.anon_sent) :
                gift.user.getFullName();
        tvName.setText(Formatter.string(name));
        tvText.setText(Formatter.string(gift.text));
        // Loads the gift's image into ivGift through PicassoLoader each time the dialog resumes.
        PicassoLoader.load(gift.image).into(ivGift);
    }

    public BaseUserListener getListener() {
        return listener;
    }

    public void setListener(BaseUserListener listener) {
        this.listener = listener;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public UserGiftDialog listener(BaseUserListener listener){
        this.listener=listener;
        return this;
    }

}
