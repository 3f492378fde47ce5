/*
 * Notifications tab: it requests notifications, builds a list adapter wrapped in an endless
 * adapter on the first response, and updates the items in place on later responses. After each
 * successful load it sets the NotificationMgr count to 0. Resuming reattaches the existing adapter
 * or shows the loading state. Pull to refresh and update() send the same request, and the loading
 * indicator stops once the request completes.
 */
package com.dalrovel.weline.fragments.posts;

import android.os.Bundle;
import android.view.View;

import com.dalrovel.weline.adapters.posts.NotificationsEndlessAdapter;
import com.dalrovel.weline.adapters.posts.NotificationsListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Notification;
import com.dalrovel.weline.net.model.posts.PostGetNotificationsResponse;
import com.dalrovel.weline.tools.NotificationMgr;
import com.dalrovel.weline.widgets.NewsTypeSwitcher;

import java.util.List;

import retrofit.client.Response;

/**
 * Notifications tab: currentType NewsTypeSwitcher.NOTIFICATIONS, with no sorter and no search.
 */
public class NotificationsPagerFragment extends BasePostsPagerFragment {
    private NotificationsListAdapter nla;
    private NotificationsEndlessAdapter neaNotifications;

    public static NotificationsPagerFragment newInstance() {
        return new NotificationsPagerFragment();
    }

    public NotificationsPagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so that getEmptyText picks the no-notifications message.
        currentType = NewsTypeSwitcher.NOTIFICATIONS;
    }

    @Override
    public void onResume() {
        super.onResume();
        setNotifications();
    }

    @Override
    protected void onUpdateStatePlayer(boolean play, int currentTrack) {
        if (neaNotifications != null) {
            neaNotifications.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        showLoading();
        // The request is sent before super.onRefreshStarted runs.
        API.getInstance().posts().getNotifications(0, 0, 20, notificationsCallback);

        super.onRefreshStarted(view);
    }

    private void setNotifications() {
        setTabView();
        showSorter(false);
        showSearch(false);
        showDivider(true);

        if (neaNotifications == null) {
            showLoading();
        } else {
            setAdapter(neaNotifications);
            neaNotifications.notifyDataSetChanged();
            restoreListState();
        }
    }

    private void loadNotifications() {
        API.getInstance().posts().getNotifications(0, 0, 20, notificationsCallback);
    }

    private RetrofitTextCallback<PostGetNotificationsResponse> notificationsCallback = new RetrofitTextCallback<PostGetNotificationsResponse>() {
        @Override
        public void onSuccess(PostGetNotificationsResponse postGetNotificationsResponse, Response res) {
            super.onSuccess(postGetNotificationsResponse, res);
            setNotificationsData(postGetNotificationsResponse.response);
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            stopLoading();
        }
    };

    private void setNotificationsData(List<Notification> notifications) {
        // This check uses nla, and nla is assigned only here, so after the first response every
        // later one updates the items in place.
        if (nla == null) {
            nla = new NotificationsListAdapter(getActivity(), notifications, listener, imageListener);
            neaNotifications = new NotificationsEndlessAdapter(getActivity(), nla);
            setAdapter(neaNotifications);
        } else {
            if (!nla.updateItems(notifications)) {
                // When updateItems returns false, the list scrolls back to its first row.
                list.setSelection(0);
            }
        }

        // The count goes back to zero after every successful load, refreshes included.
        NotificationMgr.setNotificationsCount(0);
    }

    @Override
    protected void update() {
        loadNotifications();
    }
}
