/*
 * A PagerAdapter base class whose constructor copies the given items into its own list. Every
 * change sends a notify and then calls checkEmpty, which tells the PagerStateListener when the
 * list becomes empty. getItemPosition returns POSITION_NONE, so ViewPager rebuilds each page after
 * every notify. destroyItem removes a page's view from the container, so the adapter must be
 * attached to a ViewPager.
 */
package com.dalrovel.weline.adapters.base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class SimplePagerAdapter<T> extends PagerAdapter {
    public static final int DEFAULT_COUNT_PER_PAGE = 4;
    protected Context context;
    protected LayoutInflater mInflater;
    protected PagerStateListener pagerStateListener;
    protected int countPerPage = DEFAULT_COUNT_PER_PAGE;
    /**
     * The field starts as a new list and the constructor copies the data into it, unlike setItems,
     * which stores the caller's reference.
     */
    protected List<T> items = new ArrayList<T>();

    public SimplePagerAdapter(Context c, List<T> data) {
        context = c;
        mInflater = LayoutInflater.from(context);
        if (data != null && data.size() > 0) {
            items.addAll(data);
        }
        // pagerStateListener is still null during construction, so this call reports nothing
        // unless a subclass overrides checkEmpty.
        checkEmpty();
    }

    public void setItems(List<T> list) {
        // Stores the reference itself, not a copy; a null list is kept as an empty one, so the
        // count is 0 and add and addAll still work.
        items = list != null ? list : new ArrayList<T>();
        notifyDataSetChanged();
        checkEmpty();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Duplicates by equals are skipped; a null or empty list sends no notify and no empty check.
     */
    public void addAll(List<T> list) {
        if (list != null && list.size() > 0) {
            for (T t : list) {
                if (!items.contains(t)) {
                    items.add(t);
                }
            }
            notifyDataSetChanged();
            checkEmpty();
        }
    }

    public void add(T item) {
        // Unlike addAll, this does not check for duplicates; only null is ignored.
        if (item != null) {
            items.add(item);
            notifyDataSetChanged();
            checkEmpty();
        }
    }

    public void removeAll() {
        items = new ArrayList<T>();
        notifyDataSetChanged();
        checkEmpty();
    }

    public void remove(int pos) {
        if (items != null && pos >= 0 && pos < items.size()) {
            items.remove(pos);
            notifyDataSetChanged();
            checkEmpty();
        }
    }

    public void remove(T item) {
        if (items != null && items.contains(item)) {
            // Removes the first element equal to item.
            items.remove(item);
            notifyDataSetChanged();
            checkEmpty();
        }
    }

    protected void checkEmpty() {
        // Fires on every change that leaves the list empty. For example, calling removeAll twice
        // reports empty twice.
        if (pagerStateListener != null && items != null && items.size() == 0) {
            pagerStateListener.onEmptyData();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    public int getCountPerPage() {
        return countPerPage;
    }

    /**
     * No notify is sent here; a new value takes effect at the next notifyDataSetChanged, through
     * MultiPagerAdapter's page count.
     */
    public void setCountPerPage(int countPerPage) {
        this.countPerPage = countPerPage;
    }

    public PagerStateListener getPagerStateListener() {
        return pagerStateListener;
    }

    public void setPagerStateListener(PagerStateListener pagerStateListener) {
        this.pagerStateListener = pagerStateListener;
    }

    public static interface PagerStateListener {
        public void onEmptyData();
    }
}
