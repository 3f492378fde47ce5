/*
 * A BaseAdapter base class that wraps the caller's list by reference and offers helpers to change
 * it. Each helper notifies the view of the change. getView returns null and getItemId returns 0,
 * so subclasses provide the rows.
 */
package com.dalrovel.weline.adapters.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater mInflater;
    protected List<T> items;

    public SimpleListAdapter(Context c, List<T> data) {
        context = c;
        mInflater = LayoutInflater.from(context);
        // The reference is kept, not copied, so addItems and remove change the caller's list,
        // which must be mutable.
        this.items = data;
    }

    public void setItems(List<T> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Items already present by equals are skipped, so each item costs a scan of the list. Nothing
     * happens, and no notify is sent, for a null or empty input.
     */
    public void addItems(List<T> list) {
        if (items != null && list != null && list.size() > 0) {
            for (T t : list) {
                if (!items.contains(t)) {
                    items.add(t);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void removeAllItems() {
        // A new list replaces the reference rather than clearing it, so the list passed in earlier
        // keeps its contents.
        items = new ArrayList<T>();
        notifyDataSetChanged();
    }

    public boolean remove(int pos) {
        boolean removed = false;
        if (items != null && pos >= 0 && pos < items.size()) {
            items.remove(pos);
            notifyDataSetChanged();
            removed = true;
        }
        return removed;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws IndexOutOfBoundsException.
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public T getLast() {
        // Returns null for a null or empty list.
        return items != null && items.size() > 0 ? items.get(items.size() - 1) : null;
    }
}
