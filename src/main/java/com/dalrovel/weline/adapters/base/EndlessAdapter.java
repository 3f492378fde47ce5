package com.dalrovel.weline.adapters.base;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and adds a pending row after its last item. When that row (or a row within
 * the items slop of the end) is shown, cacheInBackground runs off the UI thread to fetch the next
 * page, then appendCachedData adds it on the UI thread. The row goes away once a load returns
 * false or throws.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    public static final String TAG = "EndlessAdapter";

    private ListAdapter wrapped;
    private View pendingView;
    private boolean keepOnAppending = true;
    private boolean loading = false;
    private int itemsSlop = 0;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        // Changes made straight on the wrapped adapter reach the list through this one.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Runs on a background thread. Returns true while more data may follow.
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Runs on the UI thread after cacheInBackground returned true.
     */
    protected abstract void appendCachedData();

    protected abstract View getPendingView(ViewGroup parent);

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    /**
     * Starts the next load when a row within this many rows of the end is shown.
     */
    public void setItemsSlop(int itemsSlop) {
        this.itemsSlop = itemsSlop;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    private boolean isPendingRow(int position) {
        return keepOnAppending && position == wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPendingRow(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !keepOnAppending && wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingRow(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (keepOnAppending && position >= wrapped.getCount() - itemsSlop) {
            startLoading();
        }
        if (isPendingRow(position)) {
            if (pendingView == null) {
                pendingView = getPendingView(parent);
            }
            return pendingView;
        }
        return wrapped.getView(position, convertView, parent);
    }

    private void startLoading() {
        if (loading) {
            return;
        }
        loading = true;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return cacheInBackground();
                } catch (Exception e) {
                    Log.e(TAG, "loading failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean more) {
                loading = false;
                keepOnAppending = more != null && more;
                if (keepOnAppending) {
                    appendCachedData();
                }
                notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
