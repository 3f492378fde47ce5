/*
 * An EndlessAdapter base that fetches nothing by default, because cacheInBackground returns false
 * and appendCachedData does nothing. It shows a single progress view, inflated once, as the
 * pending row.
 */
package com.dalrovel.weline.adapters.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.dalrovel.weline.R;

public abstract class SimpleEndlessListAdapter<T> extends EndlessAdapter {

    protected Context context;
    protected View pbLoading;

    protected SimpleEndlessListAdapter(ListAdapter wrapped, Context context) {
        super(wrapped);
        this.context = context;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        return false;
    }

    @Override
    protected void appendCachedData() {
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        // The view is inflated once and reused, so this method and getLoadingView always return
        // the same instance; parent is not used.
        if (pbLoading == null) {
            pbLoading = View.inflate(context, R.layout.item_progress, null);
        }
        return pbLoading;
    }

    public View getLoadingView() {
        if (pbLoading == null) {
            pbLoading = getPendingView(null);
        }
        return pbLoading;
    }
}
