/*
 * Lists the users already carried by a Venue object passed in the arguments, without making a
 * first request of its own. On every resume the fragment builds a new list adapter from
 * venue.users. It wraps that adapter in an endless adapter that pages further by the venue's id,
 * 20 at a time. The options menu's writeAll item hands the venue to the map listener, which must
 * be set from outside along with the user listener.
 */
package com.dalrovel.weline.fragments.map;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.map.VenueUsersEndlessAdapter;
import com.dalrovel.weline.adapters.map.VenueUsersListAdapter;
import com.dalrovel.weline.base.BaseListFragment;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.common.Venue;
import com.dalrovel.weline.tools.Utils;

import java.util.List;

public class VenueUsersFragment extends BaseListFragment {

    public static class ARGS {
        public static final String VENUE = "venueId";
    }

    private Venue venue;
    private UserListener listener;
    private GMapFragment.OnGMapFragmentListener mapListener;


    public static VenueUsersFragment newInstance(Venue venue) {
        Bundle args = new Bundle();
        // The venue travels as a Serializable in the arguments; onCreate reads it back into the
        // venue field.
        args.putSerializable(ARGS.VENUE, venue);
        VenueUsersFragment inst = new VenueUsersFragment();
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            venue = (Venue) args.getSerializable(ARGS.VENUE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.venue_users, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Does nothing when no map listener is set. The item still falls through to the
            // superclass result.
            case R.id.writeAll:
                if (mapListener != null) {
                    mapListener.onSendPostToVenue(venue);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getNoItemsMessage() {
        return getString(R.string.now_here_empty);
    }

    @Override
    public void onResume() {
        super.onResume();
        setDivider();
        setTitle(R.string.now_here_title);
        // New adapters are built from the venue's cached user list on each resume. The loading
        // state is cleared afterwards whether or not any users were present.
        setData(venue.users);
        setLoading(false);
    }

    private void setDivider() {
        list.setHeaderDividersEnabled(false);
        list.setFooterDividersEnabled(false);
        list.setDivider(new ColorDrawable(getResources().getColor((R.color.gray))));
        list.setDividerHeight(Utils.dpToPx(getActivity(), 1));
    }

    private void setData(List<User> users) {
        // With a null or empty list no adapter is set at all.
        if (users != null && users.size() > 0) {
            VenueUsersListAdapter flaUsers = new VenueUsersListAdapter(getActivity(), users, listener);
            // Pages after the initial users are requested by venue id, 20 per page.
            VenueUsersEndlessAdapter feaUsers = new VenueUsersEndlessAdapter(getActivity(), flaUsers, venue.getId(), 20);
            setAdapter(feaUsers);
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
     * Chainable setter. The listener must be set before onResume, since the list adapter captures
     * it when it is built.
     */
    public VenueUsersFragment listener(UserListener listener) {
        this.listener = listener;
        return this;
    }

    public GMapFragment.OnGMapFragmentListener getMapListener() {
        return mapListener;
    }

    public void setMapListener(GMapFragment.OnGMapFragmentListener mapListener) {
        this.mapListener = mapListener;
    }

    public VenueUsersFragment mapListener(GMapFragment.OnGMapFragmentListener mapListener) {
        this.mapListener = mapListener;
        return this;
    }

    //endregion
}
