/*
 * Shows a one-to-one chat with the partner passed in the arguments, where the partner is a user id
 * plus an anonim flag. History is loaded in pages: ProfileMgr first returns the own profile, then
 * the chat API returns messages at the current offset, and fill merges them with unsent XMPP
 * messages. Outgoing messages go through XMPPClient and get a status from the send result.
 * Incoming, typing, delivery and read events come back through XMPPClient callbacks between
 * onResume and onPause. The views are created in initUI from onCreateView, and onResume relies on
 * them, vpAttaches and lvChat in particular.
 */
package com.dalrovel.weline.fragments.messages;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.messages.ChatAttachesAdapter;
import com.dalrovel.weline.adapters.messages.MessagesAdapter;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.dialogs.BasePickupDialog;
import com.dalrovel.weline.dialogs.GetAudioDialog;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.BaseError;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.audio.AudioResponse;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Message;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.messages.MessagesResponse;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.net.model.stickers.Sticker;
import com.dalrovel.weline.player.WelinePlayer;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.KeyboardMgr;
import com.dalrovel.weline.tools.NotificationMgr;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PhotoMgr;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.tools.SendButtonHighlighter;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.AttachesWidget;
import com.dalrovel.weline.xmmp.ServiceMessage;
import com.dalrovel.weline.xmmp.XMPPClient;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The XMPP and keyboard listeners are attached in onResume and removed in onPause. The sticker and
 * attachment callbacks reach this instance through ChatAttachesAdapter, and photo results arrive
 * through the PhotoMgr obtained in onCreate.
 */
public class ChatFragment extends BaseFragment implements XMPPClient.MessageListener, ChatAttachesAdapter.OnStickersListener, AttachesWidget.OnAttachesListener, PhotoMgr.OnPhotoListener, KeyboardMgr.OnKeyboardChange {

    /**
     * Bundle keys used by newInstance; USER holds the chat partner as a Serializable.
     */
    public static class ARGS {
        public static final String USER = "user";
    }

    /**
     * Page size for getMessages, so each history request asks for up to 20 messages.
     */
    private final int COUNT = 20;
    /**
     * Partner uid, copied from user in onCreate. It is used as the XMPP address string and as the
     * dialog id for history and deletion.
     */
    private Integer mUid;
    /**
     * Number of server messages loaded so far, sent as the paging offset. clear() sets it to 0,
     * and fill sets it on the first page and adds each later page's size, e.g. 20, then 40.
     */
    private int offset = 0;

    /**
     * List scroll state saved in onPause and applied again at the end of onResume.
     */
    protected Parcelable state;

    /**
     * True while a TypingHider is counting down, so that repeated typing events extend the running
     * one instead of starting another.
     */
    private boolean isTimerRun = false;
    /**
     * Seconds left before the typing label hides. Each typing event resets it to 5, and
     * TypingHider counts it down on a background thread.
     */
    private int mCounter = 0;

    private MessagesAdapter mAdapter;
    private ImageListener imageListener;
    private UserListener userListener;

    /**
     * Own profile, refreshed on every load. It reaches MessagesAdapter only when setup builds the
     * adapter for the first time.
     */
    private User me;
    private User user;
    private ChatFragmentListener listener;

    private ListView lvChat;
    private PullToRefreshListView lvChatWrapper;
    private TextView tvTyping;
    private EditText etMessage;
    private ProgressBar pbLoading;
    private ImageButton imbAddAttach;
    private Button btSend;
    private ViewPager vpAttaches;

    private ChatAttachesAdapter adapterAttaches;
    private TextView title;

    /**
     * Stores the partner in the arguments, where onCreate reads it back.
     */
    public static ChatFragment newInstance(User user) {
        ChatFragment result = new ChatFragment();
        Bundle b = new Bundle();
        b.putSerializable(ARGS.USER, user);
        result.setArguments(b);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments or no user, both user and mUid stay null.
        Bundle args = getArguments();
        if (args != null) {
            user = (User)args.getSerializable(ARGS.USER);
            if (user != null)
                mUid = user.uid;
        }

        // Registers this fragment as the photo listener, so processed photos come back through
        // onPhotoProcessed.
        photoMgr = PhotoMgr.getInstance(getActivity(),this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI looks up and wires all views before the fragment reaches onResume.
        return initUI(inflater.inflate(R.layout.activity_chat, container, false));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Lets the attachments adapter release its resources when the user leaves with back.
        if (adapterAttaches != null) adapterAttaches.onDestroy();
    }

    /**
     * Does nothing on the first resume, because onPause has not saved a state yet.
     */
    public void restoreListState() {
        if (state != null) {
            lvChat.onRestoreInstanceState(state);
        }
    }

    //region progress

    @Override
    protected int getProgressMessage() {
        return R.string.chats_image_progress;
    }

    //endregion

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume, so no XMPP, keyboard or player events reach
        // this fragment while it is paused.
        XMPPClient.getInstance().removeMessageListener(this);
        KeyboardMgr.removeListener(this);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playerReceiver);

        if (title != null)
            title.setOnClickListener(null);

        // Saved here and restored by restoreListState on the next resume.
        state = lvChat.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(user != null ? user.getFullName() : "");

        // Paired with removeMessageListener in onPause.
        XMPPClient.getInstance().addMessageListener(this);
        XMPPClient.getInstance().connect();

        // Built once and reused across resumes. The listener value is read at this point, so a
        // ChatFragmentListener set after the first resume does not reach the adapter.
        if (adapterAttaches == null)
            adapterAttaches = new ChatAttachesAdapter(getActivity(),  this, this, listener);
        vpAttaches.setAdapter(adapterAttaches);
        // The pager opens on page 1, the attachments; initPager turns to page 0, the stickers,
        // after a sticker is bought.
        vpAttaches.setCurrentItem(1);

        // Every resume resets the offset and reloads the first page, which replaces the rows
        // through reload in fill.
        clear();
        load();

        KeyboardMgr.addListener(this);

        // Listens for player status changes and for audio-added events, which playerReceiver turns
        // into redraws. It is unregistered in onPause.
        IntentFilter intentFilter = new IntentFilter(WelinePlayer.ACTION_CHANGE_STATUS);
        intentFilter.addAction(Notifier.EVENT_AUDIO_ADDED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerReceiver, intentFilter);

        // Looks up the platform action bar title by its system id. getIdentifier returns 0 when
        // there is no such id, and then no click handler is set.
        final int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            title = (TextView) getActivity().findViewById(actionBarTitleId);
            if (title != null) {
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the partner's profile only for a non-anonymous chat (anonim == 0)
                        // and only when a UserListener was supplied.
                        if (userListener != null && user != null && user.anonim == 0)
                            userListener.onProfile(user);
                    }
                });
            }
        }

        restoreListState();
    }

    /**
     * An audio-added broadcast sets added = 1 on every loaded message whose audio_id matches. Any
     * broadcast, including a player status change, ends in a redraw.
     */
    BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter comes with the profile's answer to load(); until then there is nothing to redraw.
            if (mAdapter == null) return;

            if (intent.getAction().equals(Notifier.EVENT_AUDIO_ADDED)) {
                int audioId = intent.getIntExtra(Notifier.EXTRA_CONTENT, 0);

                // The extra defaults to 0 when it is absent, and 0 matches no message here.
                if (audioId != 0) {
                    for (Message message : mAdapter.getItems()) {
                        if (message.audio != null && message.audio.audio_id == audioId) {
                            message.audio.added = 1;
                        }
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds the adapter only on the first call and attaches it to lvChat on every call, so
     * repeated loads keep the same rows object.
     */
    private void setup() {
        if (mAdapter == null) {
            mAdapter = new MessagesAdapter(
                    getActivity(),
                    null,
                    user,
                    me,
                    imageListener,
                    userListener
            );
            mAdapter.setListener(new MessagesAdapter.MessagesAdapterListener() {
                @Override
                public void onImageLongClick(Message.Image image) {
                    // A long press on an image offers to save its large version.
                    Utils.showSaveDialog(getActivity(), image.bigUrl);
                }

                @Override
                public void onClickStatus(Message message) {
                    // NOT_SEND is the only state that can be resent.
                    if (message.status == Message.NOT_SEND) {
                        resendMessage(message);
                    }
                }
            });
        }
        if (lvChat != null)
            lvChat.setAdapter(mAdapter);
    }

    private void resendMessage(Message message) {
        if (mAdapter != null) {
            // The row's status is left as it is here; onResendMessage later marks the row that has
            // the same date as UNDELIVERED.
            XMPPClient.getInstance().resendMessage(message);
        }
    }

    private View initUI(View v) {

        lvChatWrapper = (PullToRefreshListView) v.findViewById(R.id.chat_list);

        // Either end can be pulled. Pulling from the end resets the offset and reloads the first
        // page. Pulling from the start loads the next page at the current offset.
        lvChatWrapper.setMode(PullToRefreshBase.Mode.BOTH);
        lvChatWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                PullToRefreshBase.Mode m = refreshView.getCurrentMode();
                if (m == PullToRefreshBase.Mode.PULL_FROM_END) {
                    clear();
                }
                load();
            }
        });

        lvChat = lvChatWrapper.getRefreshableView();

        pbLoading = new ProgressBar(getActivity());
        pbLoading.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

        imbAddAttach = (ImageButton)v.findViewById(R.id.chat_add_attach_btn);
        imbAddAttach.setOnClickListener(onAddAttachClickListener);

        btSend = (Button)v.findViewById(R.id.chat_send_btn);
        etMessage = (EditText)v.findViewById(R.id.chat_message_et);
        etMessage.addTextChangedListener(onTypingListener);
        // The input carries two watchers: one sends typing notices, the other highlights the send
        // button.
        etMessage.addTextChangedListener(new SendButtonHighlighter(getActivity(), btSend));

        tvTyping = (TextView)v.findViewById(R.id.chat_vasya_is_typing);

        // Anonymous chats show a generic sender label instead of the partner's name. This
        // dereferences user, so it needs the USER argument.
        final String partnerName = (user.anonim == 0) ? user.name : getString(R.string.chats_sender_anon);
        tvTyping.setText(getString(R.string.chat_tpl_typing, partnerName));

        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes no sticker. Any image or audio attachment held by the attachments adapter
                // is still picked up by sendMessage.
                sendMessage(etMessage.getText().toString(), null);
            }
        });

        vpAttaches = (ViewPager)v.findViewById(R.id.attacher);
        vpAttaches.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin));

        return v;
    }

    /**
     * Only true switches to the sticker page; false leaves the pager where it is.
     */
    private void initPager(boolean isStickers) {
        if (isStickers) vpAttaches.setCurrentItem(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Uses the partner uid as the dialog id, and the anonim flag selects which of the
                // two dialogs with that user is deleted.
                showDeleteDialog(mUid, user.anonim);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Asks for confirmation first. Yes sends the delete request, whose outcome goes to
     * deleteDialogCallBack; no only closes the dialog.
     */
    private void showDeleteDialog(final int dialogId, final int anonim) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.chats_remove_dialog)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        API.getInstance().chat().deleteDialog(
                                dialogId, anonim, deleteDialogCallBack
                        );
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Supplies the toast texts for success and failure. On success, after the base handling, it
     * tells the ChatFragmentListener that the chat was deleted.
     */
    private RetrofitTextCallback<SimpleResponse> deleteDialogCallBack = new RetrofitTextCallback<SimpleResponse>() {
        @Override
        public int getErrorMessage() {
            return R.string.toast_chat_remove_err;
        }

        @Override
        public int getSuccessMessage() {
            return R.string.toast_chat_remove_ok;
        }

        @Override
        public void onSuccess(SimpleResponse data, Response response) {
            super.onSuccess(data, response);
            if (listener != null) listener.onChatDeleted();
        }
    };

    /**
     * Builds an outgoing Message from the text, an optional sticker id and whatever image or audio
     * the attachments adapter holds. Nothing is sent, and the input keeps its text, when all of
     * them are empty, e.g. empty text, no attachments and a null sticker id.
     */
    private void sendMessage(String msg, Integer stickerId) {
        if (!XMPPClient.getInstance().isConnected()) {
            // Starts a connection if needed but does not wait for it. sendMessage(Message) then
            // reports SENDING or NOT_SEND when the send itself fails.
            XMPPClient.getInstance().connect();
        }
        Image imageAttach = adapterAttaches.getUploadedImage();
        Audio audioAttach = adapterAttaches.getAudio();

        Message message = new Message();

        if (imageAttach != null) {
            message.imageXml = imageAttach.toXML();
        }

        if (audioAttach != null) {
            message.audioXml = audioAttach.toXML();
        }

        if (message.imageXml != null || message.audioXml != null ||
                ((msg != null && msg.length() != 0) || stickerId != null)) {

            // This timestamp is also passed to XMPPClient, and onResendMessage later finds this
            // row by it.
            message.date = Formatter.getTime();
            message.body = msg;
            message.anonim = user.anonim;
            message.audio = audioAttach;
            message.dir = Message.OUTGOING;
            message.stickerId = stickerId;

            if (imageAttach != null) {
                message.image = new Message.Image();

                message.image.imageId = imageAttach.image_id;
                message.image.bigUrl = imageAttach.image;
                message.image.smallUrl = imageAttach.image_small;
            }

            // A sticker id of 0 still passes the content check above, but no sticker object is
            // looked up for it.
            if (stickerId != null && stickerId != 0) {
                message.sticker = adapterAttaches.getSticker(stickerId);

            }

            sendMessage(message);
        }
    }

    /**
     * Sends the fields and turns the result into a status before the row is added: true gives
     * UNDELIVERED, false while connecting gives SENDING, and false otherwise gives NOT_SEND. The
     * row is added in every case, and then the input and attachments are cleared.
     */
    public void sendMessage(Message message) {
        boolean ok = XMPPClient.getInstance().sendMessage(
                mUid.toString(),
                user.anonim,
                message.body,
                message.audioXml,
                message.imageXml,
                message.stickerId,
                message.date);

        // UNDELIVERED = sent, SENDING = waiting for connection, NOT_SEND = failed (can be resent)
        message.status = ok? Message.UNDELIVERED: (XMPPClient.getInstance().isConnecting())? Message.SENDING : Message.NOT_SEND;

        // Pins the list to the bottom so it scrolls to the new row.
        setListAsStack(true);
        message.isNew = true;
        mAdapter.addItem(message);
        etMessage.setText("");
        adapterAttaches.clearAttaches();
    }

    /**
     * Uses the same send and status rules as sendMessage(Message), but for a row that is already
     * in the adapter, so the list is only redrawn.
     */
    public void sendNotAddMessage(Message message) {
        boolean ok = XMPPClient.getInstance().sendMessage(
                mUid.toString(),
                user.anonim,
                message.body,
                message.audioXml,
                message.imageXml,
                message.stickerId,
                message.date);

        message.status = ok? Message.UNDELIVERED: (XMPPClient.getInstance().isConnecting())? Message.SENDING : Message.NOT_SEND;
        mAdapter.notifyDataSetChanged();
    }

    //region list

    private void setListAsStack(boolean asStack) {
        // True pins the list to the bottom and scrolls on every new row. False keeps the current
        // position, which load and older-page appends need.
        Log.d("BaseFragment", "setListAsStack " + asStack);
        lvChat.setTranscriptMode(asStack ? ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL : ListView.TRANSCRIPT_MODE_DISABLED);
        lvChat.setStackFromBottom(asStack);
    }

    private void clear() {
        // Only the offset is reset; the rows are replaced when fill gets the next first page.
        offset = 0;
    }

    /**
     * Guards against overlapping loads. It stays true through the profile fetch and the messages
     * request, and messagesCallback.onComplete clears it. A load() call made while it is true is
     * dropped, not queued.
     */
    private boolean isUpdating = false;
    private void load() {
        if (!isUpdating) {
            isUpdating = true;
            setListAsStack(false);

            ProfileMgr.get(new Callback<FullUserData>() {
                @Override
                public void success(FullUserData fullUserData, Response response) {
                    // Briefly cleared and then set again, because a second request starts right
                    // after setup.
                    isUpdating = false;

                    me = fullUserData;

                    final int anon = user.anonim;
                    setup();

                    Log.d("BaseFragment", "List update started");
                    isUpdating = true;
                    // The offset is read when the request starts, so a page's position is decided
                    // here and not when it returns.
                    API.getInstance().chat().getMessages(mUid, anon, COUNT, offset, 0L, messagesCallback);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    isUpdating = false;
                    retrofitError.printStackTrace();
                    // A failed profile fetch schedules a retry instead of giving up.
                    tryLoad();
                }
            });
        }
    }

    /**
     * Retries load() after 5000 ms, but only while the fragment is still visible, added and
     * resumed. Each failure schedules its own retry, so retries repeat every 5 s while requests
     * keep failing on screen.
     */
    private void tryLoad() {
        Log.d("tryLoad", "tryLoad");
        if (lvChat != null)
            lvChat.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible() && isAdded() && isResumed()) {
                        load();
                    }
                }
            }, 5000);
    }

    /**
     * Successful pages go to fill. Network failures and content errors both schedule a retry
     * through tryLoad. onComplete clears the load guard and ends the pull-to-refresh animation.
     */
    private RetrofitTextCallback<MessagesResponse> messagesCallback = new RetrofitTextCallback<MessagesResponse>() {
        @Override
        public void onSuccess(MessagesResponse data, Response response) {
            super.onSuccess(data, response);
            fill(data.list);
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            isUpdating = false;
            if (lvChatWrapper!= null)
                lvChatWrapper.onRefreshComplete();
            Log.d("BaseFragment", "List updated");
        }

        @Override
        public void failure(RetrofitError err) {
            super.failure(err);
            tryLoad();
        }

        @Override
        protected void onContentError(BaseError err) {
            super.onContentError(err);
            tryLoad();
        }
    };

    private void fill(List<Message> list) {
        // An offset of 0 means a first page, which replaces the rows; any other value appends a
        // further page.
        if (offset == 0) {
            // Set before the pending local messages are added, so they never shift server paging.
            // For example, 20 server messages plus 2 pending ones give offset 20 and 22 rows.
            offset = list.size();

            // append messages that were not sent yet
            List<org.jivesoftware.smack.packet.Message> userMessages = XMPPClient.getInstance().getNotSendMessagesUser(mUid, user.anonim);

            for (org.jivesoftware.smack.packet.Message msg : userMessages)
            {
                Message message = new Message();

                message = message.getMessage(msg);

                message.dir = Message.OUTGOING;
                // Pending messages show as SENDING while connecting and as NOT_SEND otherwise.
                // NOT_SEND rows can be tapped to resend through onClickStatus.
                message.status = XMPPClient.getInstance().isConnecting() ? Message.SENDING : Message.NOT_SEND;
                list.add(message);

                Log.d("MSG_LOG", "add not send msg");
            }

            // When reload returns false, the list is pinned to the bottom; otherwise it keeps the
            // non-stacked mode set by load().
            if (!mAdapter.reload(list)) {
                setListAsStack(true);
            }
        } else {
            offset += list.size();

            setListAsStack(false);
            mAdapter.append(list);
            // Selects the position equal to the number of rows just received, e.g. 20 for a full
            // page.
            lvChat.setSelection(list.size());
        }

        Log.d("MSG_LOG", "load complete");
    }

    private void scrollToBottom() {
        lvChat.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted with a 100 ms delay, then selects the last row of the adapter.
                lvChat.setSelection(mAdapter.getCount() - 1);
                Log.d("BaseFragment", "scrollToBottom");
            }
        }, 100);
    }
    //endregion

    private boolean isAttachesVisible() {
        return vpAttaches.getVisibility() == View.VISIBLE;
    }

    private void showAttaches(boolean show) {
        vpAttaches.setVisibility(show? View.VISIBLE : View.GONE);
    }

    private View.OnClickListener onAddAttachClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the attach button also sends a typing notice to the partner.
            XMPPClient.getInstance().sendTyping(
                    mUid.toString(),
                    user.anonim);
            toggleAttaches();
            if (isAttachesVisible()) {
                Utils.hideKeyboard(getActivity());
            }
        }
    };

    /**
     * Showing the pager hides the keyboard and pins the list to the bottom. Hiding the pager
     * brings the keyboard back on the message input.
     */
    private void toggleAttaches() {
        boolean visible = vpAttaches.getVisibility() == View.VISIBLE;
        if (visible) {
            vpAttaches.setVisibility(View.GONE);
            Utils.showKeyboard(getActivity(), etMessage);
        }
        else {
            vpAttaches.setVisibility(View.VISIBLE);
            Utils.hideKeyboard(getActivity());
            setListAsStack(true);
        }
    }

    private void switchTyping(boolean isTyping) {
        tvTyping.setVisibility(isTyping? View.VISIBLE : View.GONE);
    }

    /**
     * Each incoming message that is shown also sends a dialog-read notice for this partner.
     */
    private void addToChat(Message message) {
        message.isNew = true;
        mAdapter.addItem(message);
        XMPPClient.getInstance().sendDialogReadMessage(mUid.toString(), user.anonim);
    }

    @Override
    public boolean onIncomingMessageEvent(String from, final Message message) {
        try {
            if (from.equals(mUid.toString()) && message.anonim == user.anonim) {
                if (message.stickerId != null && message.stickerId != 0) {

                    // Resolves the sticker from the attachments adapter's sticker set so the row
                    // can draw it.
                    message.sticker = adapterAttaches.getSticker(message.stickerId);
                }

                // Messages with audio are shown once the audio lookup answers, so that the added
                // flag is correct. If the lookup fails or isOK() is false, the message is shown with
                // the flag it came with.
                if (message.audio != null) {
                    API.getInstance().audio().getById(message.audio.audio_id, new Callback<AudioResponse>() {
                        @Override
                        public void success(AudioResponse audioResponse, Response response) {
                            if (audioResponse.isOK()) {
                                // Takes the added flag from the server only when the response
                                // reports OK.
                                message.audio.added = audioResponse.response.added;
                            }
                            setListAsStack(true);
                            addToChat(message);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            retrofitError.printStackTrace();
                            setListAsStack(true);
                            addToChat(message);
                        }
                    });
                } else {
                    setListAsStack(true);
                    addToChat(message);
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Filters by partner and anonim flag, then shows the label on the UI thread and resets the
     * countdown to 5. A new TypingHider starts only when none is running, so the label hides about
     * 4 s after the last typing event.
     */
    @Override
    public void onTypingMessageEvent(String from, byte anonim) {
        Log.d("onTypingMessageEvent", " from:" + from);
        try {
            if (from.equals(mUid.toString()) && anonim == user.anonim) {

                Log.d("onTypingMessageEvent IF", " from:" + from);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchTyping(true);
                        mCounter = 5;

                        if (!isTimerRun)
                        new TypingHider().execute();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeliveredMessageEvent(String from, byte anonim, long date) {
        // Passes the delivery date to the adapter, and only once the adapter exists.
        if (from.equals(mUid.toString()) && anonim == user.anonim) {
            if (mAdapter != null)
                mAdapter.setDelivered(date);
        }
    }

    @Override
    public void onReadMessageEvent(String from, byte anonim) {
        if (from.equals(mUid.toString()) && anonim == user.anonim) {
            // Read receipts apply only to this partner and anonim flag and are ignored before the
            // first load builds the adapter.
            if (mAdapter != null)
                mAdapter.setRead();
        }
    }

    @Override
    public void onConnectionLost() {
        // On the UI thread, every SENDING row becomes NOT_SEND, so the user can resend it by
        // tapping its status.
        if (mAdapter != null && getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null && mAdapter.getItems() != null) {
                    for (Message message : mAdapter.getItems()) {
                        if (message.status == Message.SENDING) {
                            message.status = Message.NOT_SEND;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onConnectionGained() {
        // After a reconnect the dialog is marked read again. Only when that succeeds does a new
        // Timer call NotificationMgr.load() once, 1 s later, on the timer's thread.
        boolean result = XMPPClient.getInstance().sendDialogReadMessage(
                String.valueOf(mUid), user.anonim);
        if (result) {
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    NotificationMgr.load();
                }
            }, 1000);
        }
    }

    @Override
    public void onResendMessage(final org.jivesoftware.smack.packet.Message message) {
        Log.d("MSG_LOG", "onResendMessage");
        if (mAdapter != null && getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int uid = message.getUid(message.getTo());

                    if (message.anonim == user.anonim &&
                            uid == user.uid &&
                            !message.read_dialog &&
                            !(message instanceof ServiceMessage)
                            ) {
                        // Resent messages are matched to the existing rows by their date. If no
                        // row has that date, a new outgoing row is added with status UNDELIVERED.
                        Message msg = mAdapter.getMessageByDate(message.date);
                        if (msg != null) {
                            msg.status = Message.UNDELIVERED;
                            mAdapter.notifyDataSetChanged();
                            Log.d("MSG_LOG", "onResendMessage exists");
                        } else {
                            Message msg2 = new Message();
                            msg2 = msg2.getMessage(message);
                            msg2.dir = Message.OUTGOING;
                            msg2.status = Message.UNDELIVERED;
                            mAdapter.addItem(msg2);
                            Log.d("MSG_LOG", "onResendMessage new");
                        }
                    }
                }
            });
    }

    //region photo

    private PhotoMgr photoMgr;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to PhotoMgr, which reports finished photos through
        // onPhotoProcessed.
        photoMgr.onActivityResult(requestCode, resultCode, data);
    }

    private void upload(Uri uri) {
        adapterAttaches.setImage(getActivity(), uri, null);
    }

    @Override
    public void onPhotoProcessed(Uri uri, boolean isAvatar) {
        // The isAvatar flag is ignored; every processed photo becomes a chat image attachment.
        upload(uri);
    }

    //endregion

    //region on providers

    @Override
    public void onAttachImage() {
        // Opens PhotoMgr's choice of photo source; the chosen photo comes back through
        // onActivityResult.
        photoMgr.showSourceChooser();
    }

    @Override
    public void onAttachAudio() {
        // The picked audio is stored in the attachments adapter and goes out with the next sent
        // message.
        GetAudioDialog d = new GetAudioDialog();
        d.setListener(new BasePickupDialog.OnPickupListener<Audio>() {
            @Override
            public void onItemPicked(Audio audio) {
                adapterAttaches.setAudio(audio);
            }
        });
        d.show(getFragmentManager(), GetAudioDialog.TAG);
    }

    @Override
    public void onSticker(Sticker sticker) {
        // A sticker is sent at once with no text, together with any image or audio attachment
        // already picked.
        sendMessage(null, sticker.sticker_id);
    }

    @Override
    public void onStickerBought(boolean isBought) {
        // After a successful purchase the pager switches to the sticker page; a failed one shows a
        // toast.
        if (isBought) initPager(true);
        else showToast(R.string.toast_sticker_buy_err);
    }

    //endregion

    //region getters & setters

    public ImageListener getImageListener() {
        return imageListener;
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    /**
     * These chained setters return this, so they can follow newInstance in one expression.
     */
    public ChatFragment imageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        return this;
    }

    public UserListener getUserListener() {
        return userListener;
    }

    public void setUserListener(UserListener userListener) {
        this.userListener = userListener;
    }

    public ChatFragment userListener(UserListener userListener) {
        this.userListener = userListener;
        return this;
    }

    public ChatFragmentListener getListener() {
        return listener;
    }

    public void setListener(ChatFragmentListener listener) {
        this.listener = listener;
    }

    public ChatFragment listener(ChatFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    //endregion

    @Override
    public void onKeyboardChange(boolean show) {
        // When the keyboard opens, the attachment pager is hidden and the list is pinned to the
        // bottom; nothing happens when it closes.
        if (show) {
            showAttaches(false);
            setListAsStack(true);
        }
    }

    public User getUser() {
        return user;
    }

    //region listeners

    public interface ChatFragmentListener {
        void onChatDeleted();
        void onPurchases(int type);
    }

    //endregion

    private class TypingHider extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isTimerRun= true;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Starting from 5, it sleeps four times (at 4, 3, 2 and 1) before reaching 0. A typing
            // event that resets mCounter during the loop lengthens the wait.
            while(--mCounter > 0)
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the UI thread and clears isTimerRun, so the next typing event can start a
            // new hider.
            tvTyping.setVisibility(View.GONE);
            isTimerRun = false;
        }
    }

    private TextWatcher onTypingListener = new TextWatcher() {
        // Sends a typing notice on the sixth text change and then on every fifth change after it,
        // e.g. the 6th, 11th and 16th.
        int counter = 6;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            if (--counter == 0) {
                XMPPClient.getInstance().sendTyping(
                        mUid.toString(),
                        user.anonim);
                counter = 5;
            }
        }
    };
}
