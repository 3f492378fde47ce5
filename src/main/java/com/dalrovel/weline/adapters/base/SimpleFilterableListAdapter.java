/*
 * A list adapter that keeps its own copy of the full list in all and filters by building a new
 * list from that copy. The result replaces the shown items, while all stays untouched.
 */
package com.dalrovel.weline.adapters.base;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterableListAdapter<T> extends SimpleListAdapter<T> implements Filterable {
    protected List<T> all;
    protected OnPickupListener<T> pickupListener;

    public SimpleFilterableListAdapter(Context c, List<T> data) {
        super(c, data);
        // Only the constructor fills all, so items added later with addItems are missing after the
        // next filter. data must not be null, or the ArrayList constructor throws.
        all = new ArrayList<T>(data);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setItems((List<T>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter calls performFiltering on a worker thread and publishResults on the UI
                // thread, so the shown list is replaced only on the UI thread.
                List<T> filteredResults = filterItems(constraint);
                FilterResults results = new FilterResults();
                results.values = filteredResults;
                return results;
            }
        };
    }

    protected List<T> filterItems(CharSequence filter) {
        List<T> filtered = new ArrayList<T>();
        for (T item : all) {
            if (isFiltered(item, filter)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * The default keeps every item for any constraint; subclasses override this test.
     */
    protected boolean isFiltered(T item, CharSequence filter) {
        return true;
    }

    public OnPickupListener getPickupListener() {
        return pickupListener;
    }

    public void setPickupListener(OnPickupListener pickupListener) {
        this.pickupListener = pickupListener;
    }

    /**
     * The listener is only stored here; nothing in this class calls it.
     */
    public static interface OnPickupListener<T> {
        public void onItemPicked(T object);
    }
}
