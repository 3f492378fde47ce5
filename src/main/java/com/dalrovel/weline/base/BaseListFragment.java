/*
 * Inflates a layout with a list, a no-items text and a progress bar, found by fixed ids, so a
 * subclass that gives another layout must keep those ids. The no-items text and the spinner are
 * switched from the adapter count and a loading flag. The scroll state kept in onPause is applied
 * only when a subclass calls restoreListState, after its adapter is set.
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

/**
 * List fragment with a no-items text and a loading spinner over the list. The list scroll state
 * is saved on pause and put back by restoreListState.
 */
public abstract class BaseListFragment extends BaseFragment {

    protected ListView list;
    protected TextView txtNoItems;
    protected ProgressBar pbLoading;
    /**
     * Scroll state from the last onPause; null until the first pause.
     */
    protected Parcelable state;

    protected int getLayoutResource() {
        return R.layout.fragment_list;
    }

    protected abstract String getNoItemsMessage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResource(), container, false);
        list = (ListView) v.findViewById(R.id.list);
        txtNoItems = (TextView) v.findViewById(R.id.empty);
        pbLoading = (ProgressBar) v.findViewById(R.id.progress);
        // The message is set once, when the view is made.
        txtNoItems.setText(getNoItemsMessage());
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (list != null) {
            // Saved on each pause, so restoreListState puts back the most recent position.
            state = list.onSaveInstanceState();
        }
    }

    public void restoreListState() {
        if (state != null && list != null) {
            list.onRestoreInstanceState(state);
        }
    }

    public ListView getList() {
        return list;
    }

    public void setAdapter(ListAdapter adapter) {
        // Does nothing before onCreateView has found the list.
        if (list != null) {
            list.setAdapter(adapter);
            checkListForEmpty();
        }
    }

    public void checkListForEmpty() {
        ListAdapter adapter = list.getAdapter();
        // A missing adapter counts as empty, just like an adapter with zero rows.
        setNoItemsTextVisibility(adapter == null || adapter.getCount() == 0);
    }

    public void setNoItemsTextVisibility(boolean visible) {
        if (txtNoItems != null) {
            txtNoItems.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setLoading(boolean loading) {
        if (pbLoading != null) {
            pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        // While loading, the no-items text stays hidden so it does not flash before data arrives;
        // once loading ends, the adapter count decides.
        if (loading) {
            setNoItemsTextVisibility(false);
        } else if (list != null) {
            checkListForEmpty();
        }
    }
}
