/*
 * Shows a paged list of users recommended for the user id passed in the arguments. loadData
 * collects the device's contact numbers through getNumbers and asks the server for the first
 * COUNT_ROWS recommendations, sending the numbers only when they have changed.
 * recommendationsCallback passes the returned users to setData. On the first non-empty result,
 * setData builds a list adapter wrapped in an endless adapter that loads later pages; later
 * results replace that adapter's items instead. onResume shows a loading state until that adapter
 * exists, and pull-to-refresh runs loadData again.
 */
package com.dalrovel.weline.fragments.friends;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.friends.FriendsEndlessAdapter;
import com.dalrovel.weline.adapters.friends.RecommendationsListAdapter;
import com.dalrovel.weline.base.BaseListRefreshableFragment;
import com.dalrovel.weline.enums.FriendTypes;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.friends.FriendsResponse;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.Utils;

import java.util.List;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.client.Response;

public class RecommendationsPagerFragment extends BaseListRefreshableFragment {

    public static class ARGS {
        public static final String UID = "uid";
    }

    private int uid;

    private UserListener listener;
    /**
     * Page size, used both for the first request at offset 0 and for the endless adapter's later
     * pages.
     */
    private final int COUNT_ROWS = 20;
    private FriendsEndlessAdapter feaRecommendations;
    private RecommendationsListAdapter fla;
    /** Hash of the numbers sent with the pending request; saved once the server has answered. */
    private String sentPhonesHash;
    /**
     * The users in the response go to setData. onComplete calls showList whatever its success flag
     * is, so a failed request still leaves the loading state.
     */
    private Callback<FriendsResponse> recommendationsCallback = new RetrofitTextCallback<FriendsResponse>() {
        @Override
        public void onSuccess(FriendsResponse data, Response response) {
            super.onSuccess(data, response);
            // An answer for a page that is gone (e.g. the activity was closed) is dropped.
            if (!isAdded()) return;
            if (sentPhonesHash != null) {
                PrefStorage.getInstance(getActivity()).setPhonesHash(sentPhonesHash);
            }
            setData(data.response);
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            showList();
        }
    };


    public static RecommendationsPagerFragment newInstance(int uid) {
        Bundle args = new Bundle();
        args.putInt(ARGS.UID, uid);
        RecommendationsPagerFragment inst = new RecommendationsPagerFragment();
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            uid = args.getInt(ARGS.UID);
        }
    }

    @Override
    protected String getNoItemsMessage() {
        return getString(R.string.friends_label_no_recommendations);
    }


    @Override
    public void onResume() {
        super.onResume();
        setDivider();
        // feaRecommendations stays null until a non-empty result arrives, so the loading state is
        // shown until then; afterwards the existing adapter is reattached and its data survives
        // the view being rebuilt.
        if (feaRecommendations == null) {
            showLoading();
        } else {
            showList(feaRecommendations);
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        String numbers = getNumbers();
        Log.d("BaseFragment", "numbers=" + numbers);
        // numbers is null when the contact list hashes the same as the one the server last took,
        // so unchanged contacts are not sent again.
        API.getInstance().friends().get(COUNT_ROWS, 0, FriendTypes.RECOMMENDATION.getType(), uid, numbers, null, recommendationsCallback);
    }

    private void setDivider() {
        list.setHeaderDividersEnabled(false);
        list.setFooterDividersEnabled(false);
        list.setDivider(new ColorDrawable(getResources().getColor((R.color.gray))));
        list.setDividerHeight(Utils.dpToPx(getActivity(), 1));
    }

    @Override
    public void onRefreshStarted(View view) {
        loadData();
        super.onRefreshStarted(view);
    }

    /**
     * Collects the contact phone numbers as a JSON array; returns null when
     * they are unchanged since the last call (compared by hash).
     */
    public String getNumbers() {
        String newNumbers = null;
        Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        JSONArray jarray = new JSONArray();
        // Each number is trimmed and stripped of "-", "(", ")", "+" and spaces; for example "+1
        // (555) 123-45" becomes "155512345".
        while (phones.moveToNext()) {
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumber = phoneNumber.trim().replace("-", "").replace("(", "").replace(")", "").replace("+", "").replace(" ", "");
            jarray.put(phoneNumber);
        }
        phones.close();
        String phonesStr = jarray.toString();
        // The hash is stored as a decimal string, by the callback once the server has taken the
        // numbers, so a call with the same contacts after that returns null.
        sentPhonesHash = null;
        if (!Integer.toString(phonesStr.hashCode()).equals(PrefStorage.getInstance(getActivity()).getPhonesHash())) {
            sentPhonesHash = Integer.toString(phonesStr.hashCode());
            newNumbers = phonesStr;
        }
        return newNumbers;
    }

    private void setData(List<User> users) {
        showList();
        if (users != null && users.size() > 0) {
            // Only the first non-empty result creates the adapters, and the listener is captured
            // then. Later results go through updateItems, while an empty or null result shows the
            // empty message even if a list already exists.
            if (fla == null) {
                fla = new RecommendationsListAdapter(getActivity(), users, listener);
                feaRecommendations = new FriendsEndlessAdapter(getActivity(), fla, uid, FriendTypes.RECOMMENDATION.getType(), COUNT_ROWS);
                setAdapter(feaRecommendations);
            } else {
                fla.updateItems(users);
            }
        } else {
            showEmpty(getString(R.string.friends_label_no_recommendations));
        }
    }

    //region Getters & Setters

    public UserListener getListener() {
        return listener;
    }

    public void setListener(UserListener listener) {
        this.listener = listener;
    }

    /**
     * Chainable form of setListener. It must be called before the first data arrives, because the
     * adapter keeps the listener it was built with.
     */
    public RecommendationsPagerFragment listener(UserListener listener) {
        this.listener = listener;
        return this;
    }

    //endregion
}
