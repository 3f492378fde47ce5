/*
 * Base for list screens with pull to refresh. onCreateView inflates a PullToRefreshLayout around a
 * ListView and sends refresh gestures to this fragment. Subclasses supply the progress bar, the
 * empty view and its text. They drive the cycle with showLoading, stopLoading and setAdapter,
 * which shows or hides the empty view from the list's item count.
 */
package com.dalrovel.weline.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrovel.weline.R;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BaseListHeaderRefreshableFragment extends BaseFragment implements OnRefreshListener {

    protected ListView list;
    protected PullToRefreshLayout refresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_header_refreshable, null);

        refresh = (PullToRefreshLayout) rootView.findViewById(R.id.refresh);
        // Any child can start a pull, which calls onRefreshStarted here. The default does nothing,
        // so the indicator stays until stopLoading runs.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(refresh);
        list = (ListView) rootView.findViewById(R.id.list);
        return rootView;
    }

    @Override
    public void onRefreshStarted(View view) {

    }

    protected void showLoading() {
        showEmpty(false);
        showProgress(true);
        if (list != null) {
            // Detaching the adapter clears old rows while new data loads.
            list.setAdapter(null);
        }
    }

    protected void stopLoading() {
        if (refresh != null) {
            refresh.setRefreshComplete();
        }

        showProgress(false);
    }

    protected abstract ProgressBar getProgressView();

    protected abstract View getEmptyView();

    protected abstract int getEmptyText();

    protected void showProgress(boolean show) {
        Log.d(TAG, "showProgress=" + show);
        ProgressBar pb = getProgressView();
        if (pb != null) {
            pb.setVisibility((show) ? View.VISIBLE : View.GONE);
        }
    }

    protected void showEmpty(boolean show) {
        Log.d(TAG, "showEmpty=" + show);
        View empty = getEmptyView();
        if (empty != null) {
            empty.setVisibility((show) ? View.VISIBLE : View.GONE);
            if (empty instanceof TextView) {
                int emptyText = getEmptyText();
                // An id of 0 keeps whatever text the empty view already has.
                if (emptyText != 0) {
                    ((TextView) empty).setText(emptyText);
                }
            }
        }
    }

    public void checkListForEmpty() {
        // Requires onCreateView to have run, since list is used without a null check. Header views
        // count as adapter items, so 2 headers and an adapter count of 2 mean the list is empty.
        int headers = list.getHeaderViewsCount();
        showEmpty(list.getAdapter() == null || list.getAdapter().getCount() - headers == 0);
    }

    public void setAdapter(ListAdapter adapter) {
        if (list != null) {
            list.setAdapter(adapter);
            checkListForEmpty();
        }
    }
}
