/*
 * Stand-in for Android-PullToRefresh (Chris Banes, com.handmark): the pull-to-refresh layout
 * around a ListView. The ListView is built from the same XML attributes (divider, stack from
 * bottom, transcript mode...) and gets the id android.R.id.list.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new ListView(context, attrs);
        lv.setId(android.R.id.list);
        // As in the library, the list holds the (here empty) pull header of its own.
        lv.addHeaderView(new android.widget.FrameLayout(context), null, false);
        return lv;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }
}
