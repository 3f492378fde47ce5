/*
 * A full-screen dialog for editing push-notification preferences packed into one int. The int
 * arrives through the arguments, and on each resume setPrivacy unpacks seven fields at bit offsets
 * 8, 10, 12, 14, 16, 18 and 20, selects a radio position for each group and attaches a change
 * listener. Each listener maps the chosen position back to a field value and writes it into
 * privacy through setSetting, leaving bits outside bits 8 to 21 untouched. OK hands the edited int
 * to the PushListener, and Cancel closes without reporting it.
 */
package com.dalrovel.weline.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalrovel.weline.R;
import com.dalrovel.weline.widgets.WelineRadioGroup;

public class PushSettingsDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "PushSettingsDialog";

    public static class ARGS {
        public static final String PRIVACY = "privacy";
    }

    /**
     * The packed value being edited; it keeps all user edits for the life of this instance,
     * including after Cancel.
     */
    private int privacy;
    private WelineRadioGroup wrgFriendship;
    private WelineRadioGroup wrgMessages;
    private WelineRadioGroup wrgPosts;
    private WelineRadioGroup wrgLikes;
    private WelineRadioGroup wrgComments;
    private WelineRadioGroup wrgMentions;
    private WelineRadioGroup wrgGuests;
    private Button bOk, bCancel;

    /**
     * Decoded copies of each field, updated on load and on change; privacy remains the value
     * reported on OK.
     */
    private int privacyFriendship, privacyMessages, privacyPosts, privacyLikes, privacyComments, privacyMentions, privacyGuests;

    private PushListener listener;

    public static PushSettingsDialog newInstance(int privacy) {
        PushSettingsDialog f = new PushSettingsDialog();
        Bundle args = new Bundle();
        args.putInt(ARGS.PRIVACY, privacy);
        f.setArguments(args);
        return f;
    }

    public PushSettingsDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            privacy = args.getInt(ARGS.PRIVACY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // Set in onStart because the dialog's window exists by then; MATCH_PARENT on both axes
            // makes it fill the screen.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.profile_settings_push);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            return initUI(inflater.inflate(R.layout.dialog_push_settings, container, false));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the radio groups are redrawn from the edited privacy, not from
        // the original argument.
        setPrivacy(privacy);
    }

    private View initUI(View v) {
        wrgFriendship = (WelineRadioGroup) v.findViewById(R.id.push_settings_wrg_friendship);
        wrgMessages = (WelineRadioGroup) v.findViewById(R.id.push_settings_wrg_messages);
        wrgPosts = (WelineRadioGroup) v.findViewById(R.id.push_settings_wrg_posts);
        wrgLikes = (WelineRadioGroup) v.findViewById(R.id.push_settings_wrg_likes);
        wrgComments = (WelineRadioGroup) v.findViewById(R.id.push_settings_wrg_comments);
        wrgMentions = (WelineRadioGroup) v.findViewById(R.id.push_settings_wrg_mentions);
        wrgGuests = (WelineRadioGroup) v.findViewById(R.id.push_settings_wrg_guests);

        bOk = (Button) v.findViewById(R.id.push_settings_btn_ok);
        bOk.setOnClickListener(this);
        bCancel = (Button) v.findViewById(R.id.push_settings_btn_cancel);
        bCancel.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.push_settings_btn_cancel:
                this.dismiss();
                break;
            case R.id.push_settings_btn_ok:
                if (listener != null) {
                    // The listener gets the whole int, including bits this dialog never reads.
                    listener.onChanged(privacy);
                }
                this.dismiss();
                break;
            default:
                break;
        }
    }

    private void setPrivacy(int settings) {
        // Example: settings = 0x900 has bit 8 set and 2 in bits 10 to 11, so friendship selects
        // position 0 and messages selects position getPrivacyPosBySetting(2) = 0.
        Log.d(TAG, "setPrivacy:" + Integer.toBinaryString(settings));
        // One-bit fields map a set bit to position 0 and a clear bit to position 1; the listener
        // reverses this.
        privacyFriendship = (settings >> 8) & 0x1;
        setPrivacySettings(wrgFriendship, (privacyFriendship == 0) ? 1 : 0);
        // On the first resume each listener is attached only after its initial setSelected, so
        // that selection passes through no listener; on later resumes the listeners are already
        // attached.
        wrgFriendship.setOnRadioGroupListener(wrgFriendshipListener);
        Log.d(TAG, "friendship:" + privacyFriendship);

        // Two-bit field: value 2 maps to position 0, 1 to 1, 0 to 2; a stored 3 also maps to
        // position 0 and is written back as 2 once changed.
        privacyMessages = (settings >> 10) & 0x3;
        setPrivacySettings(wrgMessages, getPrivacyPosBySetting(privacyMessages));
        wrgMessages.setOnRadioGroupListener(wrgMessagesListener);
        Log.d(TAG, "messages:" + privacyMessages);

        privacyPosts = (settings >> 12) & 0x1;
        setPrivacySettings(wrgPosts, (privacyPosts == 0) ? 1 : 0);
        wrgPosts.setOnRadioGroupListener(wrgPostsListener);
        Log.d(TAG, "posts:" + privacyPosts);

        privacyLikes = (settings >> 14) & 0x3;
        setPrivacySettings(wrgLikes, getPrivacyPosBySetting(privacyLikes));
        wrgLikes.setOnRadioGroupListener(wrgLikesListener);
        Log.d(TAG, "likes:" + privacyLikes);

        privacyComments = (settings >> 16) & 0x3;
        setPrivacySettings(wrgComments, getPrivacyPosBySetting(privacyComments));
        wrgComments.setOnRadioGroupListener(wrgCommentsListener);
        Log.d(TAG, "comments:" + privacyComments);

        privacyMentions = (settings >> 18) & 0x1;
        setPrivacySettings(wrgMentions, (privacyMentions == 0) ? 1 : 0);
        wrgMentions.setOnRadioGroupListener(wrgMentionsListener);
        Log.d(TAG, "mentions:" + privacyMentions);

        privacyGuests = (settings >> 20) & 0x1;
        setPrivacySettings(wrgGuests, (privacyGuests == 0) ? 1 : 0);
        wrgGuests.setOnRadioGroupListener(wrgGuestsListener);
        Log.d(TAG, "guests:" + privacyGuests);
    }

    private void setPrivacySettings(WelineRadioGroup wrg, int selected) {
        // Logs privacy, not the settings argument, so both show the same value only when called
        // from setPrivacy.
        Log.d(TAG, "privacy.set=" + Integer.toBinaryString(privacy) + ",selected=" + selected);
        wrg.setSelected(selected);
    }

    private WelineRadioGroup.OnRadioGroupListener wrgFriendshipListener = new WelineRadioGroup.OnRadioGroupListener() {
        @Override
        public void onChange(int selectedPos) {
            // Position 0 means bit set, the inverse of the mapping used when loading.
            privacyFriendship = (selectedPos == 0) ? 1 : 0;
            setSetting(8, privacyFriendship);
        }
    };

    private WelineRadioGroup.OnRadioGroupListener wrgMessagesListener = new WelineRadioGroup.OnRadioGroupListener() {
            @Override
            public void onChange(int selectedPos) {
                // Inverse of getPrivacyPosBySetting for values 0 to 2.
                privacyMessages = (selectedPos == 0) ? 2 : (selectedPos == 1) ? 1 : 0;
                setSetting(10, privacyMessages);
            }
    };

    private WelineRadioGroup.OnRadioGroupListener wrgPostsListener = new WelineRadioGroup.OnRadioGroupListener() {
            @Override
            public void onChange(int selectedPos) {
                 privacyPosts = (selectedPos == 0) ? 1 : 0;
                setSetting(12, privacyPosts);
            }
    };

    private WelineRadioGroup.OnRadioGroupListener wrgLikesListener = new WelineRadioGroup.OnRadioGroupListener() {
            @Override
            public void onChange(int selectedPos) {
                privacyLikes = (selectedPos == 0) ? 2 : (selectedPos == 1) ? 1 : 0;
                setSetting(14, privacyLikes);
            }
    };

    private WelineRadioGroup.OnRadioGroupListener wrgCommentsListener = new WelineRadioGroup.OnRadioGroupListener() {
            @Override
            public void onChange(int selectedPos) {
                privacyComments = (selectedPos == 0) ? 2 : (selectedPos == 1) ? 1 : 0;
                setSetting(16, privacyComments);
            }
    };

    private WelineRadioGroup.OnRadioGroupListener wrgMentionsListener = new WelineRadioGroup.OnRadioGroupListener() {
            @Override
            public void onChange(int selectedPos) {
                privacyMentions = (selectedPos == 0) ? 1 : 0;
                setSetting(18, privacyMentions);
            }
    };

    private WelineRadioGroup.OnRadioGroupListener wrgGuestsListener = new WelineRadioGroup.OnRadioGroupListener() {
            @Override
            public void onChange(int selectedPos) {
                 privacyGuests = (selectedPos == 0) ? 1 : 0;
                setSetting(20, privacyGuests);
            }
    };

    // Writes value into the two bits of privacy starting at shift
    private void setSetting(int shift, int value) {
        Log.d(TAG, "privacy.edit: shift=" + shift + ",value=" + value + ",P=" + Integer.toBinaryString(privacy));
        // Value 0 clears both bits, 1 sets the low bit and clears the high one, and any other
        // value sets the high bit and clears the low one. One-bit fields still own bit shift+1, so
        // setSetting(8, 1) also clears bit 9. Example: shift 10, value 2 sets bit 11 (0x800) and
        // clears bit 10.
        if (value == 0) {
            privacy &= ~(1 << shift);
            // + binds tighter than <<, so this is 1 << (shift + 1), the field's high bit.
            privacy &= ~(1 << shift + 1);
        } else if (value == 1) {
            privacy |= (1 << shift);
            privacy &= ~(1 << shift + 1);
        } else {
            privacy &= ~(1 << shift);
            privacy |= (1 << shift + 1);
        }
        Log.d(TAG, "privacy.end:P=" + Integer.toBinaryString(privacy));
    }

    private int getPrivacyPosBySetting(int setting) {
        // Values other than 0 and 1, including 3, map to position 0.
        return (setting == 0) ? 2 : (setting == 1) ? 1 : 0;
    }

    public static interface PushListener {
        public void onChanged(int privacy);
    }

    public PushListener getListener() {
        return listener;
    }

    public void setListener(PushListener listener) {
        this.listener = listener;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public PushSettingsDialog listener(PushListener listener) {
        this.listener = listener;
        return this;
    }

}
