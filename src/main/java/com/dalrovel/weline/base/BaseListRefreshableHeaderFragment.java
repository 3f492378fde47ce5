/*
 * Base for list screens with pull-to-refresh. onCreateView inflates the layout from
 * getContentView, sets up the refresh layout so pulls are reported back to this fragment, and
 * finds the list. Subclasses supply the progress bar, the empty view and the empty text, and drive
 * the loading state with showLoading and stopLoading. setAdapter then decides whether the empty
 * view shows by counting rows minus header rows. The list scroll state is saved on pause and is
 * put back only when a caller invokes restoreListState.
 */
package com.dalrovel.weline.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.logic.listeners.TabListener;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BaseListRefreshableHeaderFragment extends BaseFragment implements OnRefreshListener {

    protected PullToRefreshLayout refresh;
    protected ListView list;
    protected TabListener listener;
    protected View rootView;
    protected Parcelable state;

    /**
     * When false, showProgress always hides the progress view, so loading is shown only through
     * the pull-to-refresh header; subclasses set it to true to show their own bar.
     */
    protected boolean useHeaderProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout params on the layout's root are not applied by a
        // parent; the view is kept in rootView for subclasses.
        rootView = inflater.inflate(getContentView(), null);

        refresh = (PullToRefreshLayout) rootView.findViewById(R.id.refresh);

        // All children of the layout are pullable; this fragment receives the refresh events.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable().listener(this)
                .setup(refresh);

        list = (ListView) rootView.findViewById(R.id.list);

        return rootView;
    }

    /**
     * Subclasses may override this to use another layout, but that layout must still contain views
     * with the ids refresh and list, since onCreateView casts both.
     */
    public int getContentView() {
        return R.layout.fragment_list_header_refreshable;
    }

    /**
     * Empty by default; subclasses override it to reload, and must call stopLoading when done so
     * the header indicator ends.
     */
    @Override
    public void onRefreshStarted(View view) {
    }

    /**
     * Hides the empty view before showing progress, so the two never appear together.
     */
    protected void showLoading() {
        showEmpty(false);
        showProgress(true);
    }

    protected void stopLoading() {
        // refresh is null before onCreateView runs, hence the check.
        if (refresh != null) {
            refresh.setRefreshComplete();
        }
        showProgress(false);
    }

    /**
     * The show flag is used only when useHeaderProgress is true; otherwise the bar is hidden
     * whatever show is.
     */
    protected void showProgress(boolean show) {
        ProgressBar pb = getProgressView();
        if (useHeaderProgress) {
            if (pb != null) {
                pb.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        } else {
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Text is applied only when the empty view is a TextView and getEmptyText returns a non-zero
     * resource id; 0 keeps the current text.
     */
    protected void showEmpty(boolean show) {
        View empty = getEmptyView();
        if (empty != null) {
            empty.setVisibility(show ? View.VISIBLE : View.GONE);
            if (empty instanceof TextView) {
                int emptyText = getEmptyText();
                if (emptyText != 0) {
                    ((TextView) empty).setText(emptyText);
                }
            }
        }
    }

    /**
     * Header rows are included in the adapter's count, so they are subtracted: with 1 header and a
     * reported count of 1, the list counts as empty. A null adapter also counts as empty.
     */
    public void checkListForEmpty() {
        int headers = list.getHeaderViewsCount();
        showEmpty(list.getAdapter() == null || list.getAdapter().getCount() - headers == 0);
    }

    /**
     * Does nothing before the view is created; afterwards it updates the empty view right away.
     */
    public void setAdapter(ListAdapter adapter) {
        if (list != null) {
            list.setAdapter(adapter);
            checkListForEmpty();
        }
    }

    protected abstract ProgressBar getProgressView();

    protected abstract View getEmptyView();

    protected abstract int getEmptyText();

    // Keep the list state so it can be restored with restoreListState().
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, replacing the state saved at the previous pause.
        state = list.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing until onPause has saved a state at least once.
     */
    public void restoreListState() {
        if (state != null) {
            list.onRestoreInstanceState(state);
        }
    }

    public TabListener getListener() {
        return listener;
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * Same as setListener but returns the fragment, so it can be chained after construction.
     */
    public BaseListRefreshableHeaderFragment listener(TabListener listener) {
        this.listener = listener;
        return this;
    }
}
