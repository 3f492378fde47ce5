/*
 * A pager base class that puts countPerPage items on each page instead of one. Subclasses supply
 * an empty container and one view per item.
 */
package com.dalrovel.weline.adapters.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class MultiPagerAdapter<T> extends SimplePagerAdapter<T> {
    public MultiPagerAdapter(Context c, List<T> data) {
        super(c, data);
    }

    @Override
    public Object instantiateItem(ViewGroup vp, int position) {
        ViewGroup container = getContainerView();
        // With countPerPage 4, page 2 covers indexes 8 to 11; indexes past the end are skipped, so
        // the last page may hold fewer items.
        int start = position * countPerPage;
        int end = start + countPerPage;
        for (int i = start; i < end; i++) {
            if (i < items.size()) {
                container.addView(getContentView(items.get(i), i));
            }
        }
        vp.addView(container);
        return container;
    }

    protected abstract ViewGroup getContainerView();

    protected abstract View getContentView(T item, int position);

    @Override
    public int getCount() {
        int realCount = items.size();
        // Ceiling division: 10 items with 4 per page gives 3 pages, and 0 items gives 0.
        // countPerPage must be positive, or this divides by zero.
        return realCount % countPerPage == 0 ? realCount / countPerPage : realCount / countPerPage + 1;
    }
}
