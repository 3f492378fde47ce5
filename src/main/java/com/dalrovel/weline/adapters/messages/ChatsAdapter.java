/*
 * Shows the dialog list. Each recycled row binds one Dialog's partner name and avatar, relative
 * date, last message in an incoming or outgoing bubble, and unread counter. reload swaps in a
 * fresh first page and reports whether its top dialog matches the old one. showChat opens a
 * conversation through the UserListener, falling back to ProfileMgr's user when the dialog has
 * none.
 */
package com.dalrovel.weline.adapters.messages;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimpleListAdapter;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.model.common.Dialog;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.widgets.AvatarView;
import com.dalrovel.weline.xmmp.XMPPClient;

import java.util.List;

public class ChatsAdapter extends SimpleListAdapter<Dialog> {

    private XMPPClient xmpp;
    private UserListener listener;

    public ChatsAdapter(Context c, List<Dialog> data, UserListener listener) {
        super(c, data);
        this.listener = listener;
        xmpp = XMPPClient.getInstance();
    }

    @Override
    public long getItemId(int i) {
        return items.get(i).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;

        if (convertView == null) {
            h = new Holder();
            convertView = mInflater.inflate(R.layout.item_chat, parent, false);
            h.avatar = (AvatarView) convertView.findViewById(R.id.chat_item_avatar);
            h.name = (TextView) convertView.findViewById(R.id.chat_item_name);
            h.date = (TextView) convertView.findViewById(R.id.chat_item_date);
            h.lastMsg = (TextView) convertView.findViewById(R.id.chat_item_last_message);
            h.counter = (TextView) convertView.findViewById(R.id.counter);

            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }
        // Any exception during binding is printed and the row is returned as far as it got. Views
        // after the failing step keep what the recycled row last showed.
        try {
            final Dialog current = items.get(position);
            if (current.user != null) {
                // Copies the dialog's anonim onto its user before getName and setUser read it, so
                // the user object changes in place.
                current.user.anonim = current.anonim;
                h.name.setText(current.user.getName());
                h.avatar.setUser(current.user);
            } else {
                // With no user, the avatar is not set here, so a recycled row keeps its previous
                // picture.
                h.name.setText(R.string.chats_sender_me);
            }
            h.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            h.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // anonymous senders open the chat instead of the profile
                        if (current.anonim != 2) {
                            listener.onProfile(current.user);
                        } else {
                            showChat(current);
                        }
                    }
                }
            });
            h.date.setText(Formatter.relativeDateCorrected(current.date));

            h.lastMsg.setText(current.lastMessage.body);

            // Zero unread hides the counter and leaves the row white. Any other count shows the
            // counter and tints the row, for example 3 shows "3" on blue_dialog.
            h.counter.setVisibility(current.not_read_messages == 0 ? View.GONE : View.VISIBLE);
            h.counter.setText(current.not_read_messages + "");

            convertView.setBackgroundColor(context.getResources().getColor(current.not_read_messages == 0 ? R.color.white : R.color.blue_dialog));

            // isIn picks the whole style: incoming messages get bubble_in, black text and left
            // gravity, and outgoing messages get bubble_out, white text and right gravity.
            int resBg = current.lastMessage.isIn() ? R.drawable.bubble_in : R.drawable.bubble_out;
            h.lastMsg.setBackgroundResource(resBg);
            h.lastMsg.setTextColor(context.getResources().getColor(current.lastMessage.isIn() ? R.color.black : R.color.white));

            ((LinearLayout.LayoutParams)h.lastMsg.getLayoutParams()).gravity = current.lastMessage.isIn() ? Gravity.LEFT : Gravity.RIGHT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * The fresh first page replaces the list, so deleted dialogs go and new ones show wherever
     * they fall. Returns true when the top dialog is unchanged.
     */
    public boolean reload(List<Dialog> dialogs) {
        // An empty or null list on either side gives false, and equal top dates give true. The new
        // list is assigned as is.
        boolean updated = items != null && dialogs != null && items.size() > 0 && dialogs.size() > 0
                && items.get(0).date == dialogs.get(0).date;
        items = dialogs;
        notifyDataSetChanged();
        return updated;
    }

    public void showChat(Dialog dialog) {
        // Fills the dialog's user in place, so later binds of this dialog show that user's name
        // instead of the sender-me label.
        if (dialog.user == null) dialog.user = ProfileMgr.get();
        if (listener != null) listener.onMessage(dialog.user);

    }

    private class Holder {
        AvatarView avatar;
        TextView name;
        TextView date;
        TextView lastMsg;
        TextView counter;
    }
}
