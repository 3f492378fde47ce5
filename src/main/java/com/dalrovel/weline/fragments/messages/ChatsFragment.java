/*
 * Shows the user's conversation list and keeps it current. The list reloads on resume, on
 * pull-to-refresh, on each incoming XMPP message and after a conversation is deleted. load first
 * redisplays any list already held, then always requests the first COUNT dialogs. On the first
 * result, fillData builds a list adapter wrapped in an endless adapter; later results reload it in
 * place. Both outcomes of the dialogs request end the pull-to-refresh indicator. The fragment adds
 * itself as an XMPP message listener in onResume and removes itself in onPause. A tap opens the
 * chat; a long press asks for confirmation and then deletes that dialog on the server.
 */
package com.dalrovel.weline.fragments.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.messages.ChatsAdapter;
import com.dalrovel.weline.adapters.messages.ChatsEndlessAdapter;
import com.dalrovel.weline.base.BaseListFragment;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.Dialog;
import com.dalrovel.weline.net.model.common.Message;
import com.dalrovel.weline.net.model.messages.DialogsResponse;
import com.dalrovel.weline.tools.NotificationMgr;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.xmmp.XMPPClient;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ChatsFragment extends BaseListFragment implements OnRefreshListener, XMPPClient.SimpleMessageListener {

    /**
     * Page size for the first request and for the endless adapter's later pages.
     */
    private final int COUNT = 20;
    private UserListener listener;
    private ChatsAdapter mAdapter;
    private ChatsEndlessAdapter feaChats;
    /**
     * A response that is not OK leaves the list unchanged. The refresh indicator is still stopped
     * here and in failure.
     */
    private Callback<DialogsResponse> getDialogsCallback = new Callback<DialogsResponse>() {
        @Override
        public void success(DialogsResponse dialogsResponse, Response response) {
            if (dialogsResponse.isOK()) {
                fillData(dialogsResponse.list);
            }
            stopLoading();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            retrofitError.printStackTrace();
            stopLoading();
        }
    };
    /**
     * After a successful delete the whole list is requested again. The two overrides supply string
     * resource ids for the success and error messages.
     */
    private RetrofitTextCallback<SimpleResponse> deleteDialogCallBack = new RetrofitTextCallback<SimpleResponse>() {
        @Override
        public void onSuccess(SimpleResponse data, Response response) {
            super.onSuccess(data, response);
            load();
        }

        @Override
        public int getSuccessMessage() {
            return R.string.toast_chat_remove_ok;
        }

        @Override
        public int getErrorMessage() {
            return R.string.toast_chat_remove_err;
        }
    };

    private PullToRefreshLayout mPullToRefreshLayout;

    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.chats_title);
        getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mAdapter.showChat((Dialog) mAdapter.getItem(position));
            }
        });
        getList().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The long press opens the delete confirmation and returns true, which consumes
                // the event so no normal item click follows.
                showDeleteDialog((Dialog) mAdapter.getItem(position));
                return true;
            }
        });

        // Now find the PullToRefreshLayout
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                // Mark All Children as pullable
                .allChildrenArePullable()
                        // Set a OnRefreshListener
                .listener(this)
                        // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshLayout);

    }

    @Override
    public void onPause() {
        super.onPause();
        XMPPClient.getInstance().removeSimpleMessageListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setDivider();
        load();
        XMPPClient.getInstance().addSimpleMessageListener(this);
    }

    private void setDivider() {
        list.setHeaderDividersEnabled(false);
        list.setFooterDividersEnabled(false);
        list.setDivider(new ColorDrawable(getResources().getColor((R.color.gray))));
        list.setDividerHeight(Utils.dpToPx(getActivity(), 1));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void load() {
        // When items are already held, the endless adapter is reattached and the scroll state
        // restored at once, so the old list shows while the new request runs. The request is sent
        // in every case.
        if (mAdapter != null && mAdapter.getCount() != 0) {
            list.setAdapter(feaChats);
            setLoading(false);
            restoreListState();
        }
        API.getInstance().chat().getDialogs(COUNT, 0, getDialogsCallback);
    }

    private void fillData(List<Dialog> list) {
        try {
            // The first result creates both adapters, capturing the listener. Later results reload
            // the same adapter, so the endless adapter and its paging are kept. A
            // NullPointerException anywhere in this block is printed and leaves the list as it
            // was.
            if (mAdapter == null) {
                mAdapter = new ChatsAdapter(getActivity(), list, listener);
                feaChats = new ChatsEndlessAdapter(getActivity(), mAdapter, COUNT);
                setAdapter(feaChats);
            } else {
                // Rows paged in below a full first page stay.
                if (list.size() == COUNT)
                    for (Dialog d : mAdapter.getItems()) if (d.date < list.get(COUNT - 1).date) list.add(d);
                mAdapter.reload(list);
            }
            setLoading(false);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected String getNoItemsMessage() {
        return getString(R.string.chats_no_dialogs);
    }

    private void showDeleteDialog(final Dialog dialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.chats_remove_dialog)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The dialog is identified by the other user's uid together with its
                        // anonim flag. The list refreshes only through deleteDialogCallBack's
                        // success.
                        API.getInstance().chat().deleteDialog(dialog.user.uid, dialog.anonim, deleteDialogCallBack);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Declining only closes the dialog; no request is sent.
                        dialogInterface.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onRefreshStarted(View view) {
        // Only starts a reload. The indicator is cleared later by stopLoading, which both dialogs
        // callbacks call.
        load();
    }

    private void stopLoading() {
        // The layout is null until onViewCreated has run, so a response arriving earlier just
        // skips this.
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    //region Getters & Setters

    public UserListener getListener() {
        return listener;
    }

    public void setListener(UserListener listener) {
        this.listener = listener;
    }

    public ChatsFragment listener(UserListener listener) {
        this.listener = listener;
        return this;
    }

    //endregion

    @Override
    public boolean onIncomingMessageEvent(String from, Message message) {
        // Each incoming message bumps the notification message count and reloads the whole list.
        NotificationMgr.increaseMessages();
        load();
        return true;
    }
}
