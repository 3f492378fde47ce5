/*
 * Adds pull to refresh to the inherited list fragment and switches the screen among three states:
 * the list, a loading spinner or a no-items text. By default the refresh gesture is ended at once,
 * and update just calls loadData, which does nothing here.
 */
package com.dalrovel.weline.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.dalrovel.weline.R;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BaseListRefreshableFragment extends BaseListFragment implements OnRefreshListener {

    protected PullToRefreshLayout ptrRefresh;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_list_refreshable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The view returned by super must contain R.id.refresh, and it is cast to
        // PullToRefreshLayout.
        ptrRefresh = (PullToRefreshLayout) v.findViewById(R.id.refresh);
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(ptrRefresh);

        return v;
    }

    @Override
    public void onRefreshStarted(View view) {
        if (ptrRefresh != null) {
            // Ends the refresh animation straight away, so a pull reloads nothing unless a
            // subclass overrides this.
            ptrRefresh.setRefreshComplete();
        }
    }

    protected void showList() {
        if (txtNoItems != null) {
            txtNoItems.setVisibility(View.GONE);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }
        if (list != null) {
            list.setVisibility(View.VISIBLE);
        }
    }

    protected void showList(ListAdapter adapter) {
        showList();
        if (list != null) {
            list.setAdapter(adapter);
            // Runs after the new adapter is set, so the inherited restoreListState applies to it.
            restoreListState();
        }
    }

    protected void showLoading() {
        if (list != null) {
            list.setVisibility(View.GONE);
        }
        if (txtNoItems != null) {
            txtNoItems.setVisibility(View.GONE);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the adapter is removed; the list view's visibility is left as it is while the text
     * shows.
     */
    protected void showEmpty(String text) {
        if (list != null) {
            list.setAdapter(null);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }
        if (txtNoItems != null) {
            txtNoItems.setVisibility(View.VISIBLE);
            txtNoItems.setText(text);
        }
    }

    public void update() {
        loadData();
    }
    public void loadData(){

    }
}
