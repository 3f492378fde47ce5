/*
 * A dialog that lists venues for the user to pick one, starting with the list given at creation
 * and replacing it with server results as the user types or presses search. The venue list travels
 * in the arguments bundle and is read back in onCreate, the views are wired in onCreateView, and
 * onResume builds the adapter that both the list and the search callbacks write into. An empty
 * query asks for venues around the last stored user coordinates, and any other text asks for
 * venues matching that text. Tapping a venue passes it to the listener and closes the dialog.
 */
package com.dalrovel.weline.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.posts.VenuesListAdapter;
import com.dalrovel.weline.base.BaseDialogFragment;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Venue;
import com.dalrovel.weline.net.model.map.MapVenuesResponse;
import com.dalrovel.weline.tools.PrefStorage;

import java.io.Serializable;
import java.util.List;

import retrofit.client.Response;

public class GetVenueDialog extends BaseDialogFragment {

    public static final String TAG = "PostsVenuesFragment";
    /**
     * Held only in memory, not in the arguments, so a dialog recreated by the system has no
     * listener until one is set again; the tap handler checks for null.
     */
    private OnPostVenuesFragmentListener listener;

    /**
     * Initial list from the arguments; stays null if no arguments were set, and search results
     * never write back into it.
     */
    private List<Venue> venues;
    private VenuesListAdapter adapter;

    public static class ARGS {
        public static final String VENUES = "VENUES";
    }

    private EditText etSearch;
    private ListView lvItems;
    private TextView tvEmpty;
    private ProgressBar pbLoading;

    /**
     * The cast requires the caller's list to be Serializable (for example an ArrayList), otherwise
     * it throws ClassCastException here.
     */
    public static GetVenueDialog newInstance(List<Venue> venues) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS.VENUES, (Serializable) venues);
        GetVenueDialog inst = new GetVenueDialog();
        inst.setArguments(args);
        return inst;
    }

    public GetVenueDialog() {
        super();
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public GetVenueDialog listener(OnPostVenuesFragmentListener listener) {
        this.listener = listener;
        return this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            venues = (List<Venue>) args.getSerializable(ARGS.VENUES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is non-null only when the fragment is shown as a dialog, so this view code
        // assumes it is never embedded in a layout.
        getDialog().setTitle(R.string.ab_title_post_venues);

        return initUI(inflater.inflate(R.layout.fragment_post_venues, container, false));
    }

    private View initUI(View v) {
        etSearch = (EditText) v.findViewById(R.id.post_venues_et_search);
        etSearch.addTextChangedListener(searchTextWatcher);
        etSearch.setOnEditorActionListener(onSearchAction);
        lvItems = (ListView) v.findViewById(R.id.post_venues_lv_items);
        tvEmpty = (TextView) v.findViewById(R.id.post_venues_tv_empty);
        tvEmpty.setVisibility(View.GONE);
        pbLoading = (ProgressBar) v.findViewById(R.id.post_venues_pb_loading);
        pbLoading.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume from the initial venues, so search results shown before the
        // dialog was paused are replaced by the original list on return.
        adapter = new VenuesListAdapter(getActivity(), venues);
        adapter.setListener(new VenuesListAdapter.OnVenueListener() {
            @Override
            public void onVenue(Venue venue) {
                if (listener != null) {
                    listener.onVenue(venue);
                }
                // The dialog closes after a tap whether or not a listener is set.
                dismiss();
            }
        });
        lvItems.setAdapter(adapter);
    }

    TextView.OnEditorActionListener onSearchAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Enter without an IME action arrives as IME_NULL with a key event; only ACTION_DOWN
            // searches, so one press does not search twice for down and up.
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                search(etSearch.getText().toString());
                handled = true;
            } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(etSearch.getText().toString());
                handled = true;
            }
            // Returning true consumes the action so the editor's default handling does not also
            // run.
            return handled;
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {

        private long lastTimeTextChanged = 0L;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Runs on every edit with no delay, so each keystroke sends its own request.
            String query = etSearch.getText().toString();
            search(query);
        }
    };

    private void search(final String query) {
        // The text comes from toString(), so query is never null here.
        if (query.equals("")) {
            // Empty query: show venues near the last known user location
            API.getInstance().map().cancelQueryRequest();
            // Both coordinates come from the last location saved in PrefStorage, not from a fresh
            // fix.
            double lat = PrefStorage.getInstance(getActivity()).getLastUserLatitude();
            double lon = PrefStorage.getInstance(getActivity()).getLastUserLongitude();
            API.getInstance().map().getVenues(lat, lon, new RetrofitTextCallback<MapVenuesResponse>() {
                @Override
                public void onSuccess(MapVenuesResponse mapVenuesResponse, Response response) {
                    super.onSuccess(mapVenuesResponse, response);
                    // An answer for a query the field no longer holds is stale: a later request
                    // decides what the list shows.
                    if (query.equals(etSearch.getText().toString()))
                        adapter.setVenues(mapVenuesResponse.response);
                }
            });
        } else {
            // This branch does not call cancelQueryRequest before sending.
            API.getInstance().map().getVenues(query, new RetrofitTextCallback<MapVenuesResponse>() {
                @Override
                public void onSuccess(MapVenuesResponse mapVenuesResponse, Response response) {
                    super.onSuccess(mapVenuesResponse, response);
                    if (query.equals(etSearch.getText().toString()))
                        adapter.setVenues(mapVenuesResponse.response);
                }
            });
        }
    }

    public static interface OnPostVenuesFragmentListener {
        public void onVenue(Venue venue);
    }

    public OnPostVenuesFragmentListener getListener() {
        return listener;
    }

    public void setListener(OnPostVenuesFragmentListener listener) {
        this.listener = listener;
    }
}
