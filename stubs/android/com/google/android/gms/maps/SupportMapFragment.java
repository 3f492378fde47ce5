/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): a support-library fragment showing
 * a map. getMap gives the GoogleMap while the fragment has its view, null before and after.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface view = new MapSurface(getActivity());
        map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.release();
        map = null;
    }

    public GoogleMap getMap() {
        return map;
    }
}
