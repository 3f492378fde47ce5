/*
 * Stand-in for Android-PullToRefresh (Chris Banes, com.handmark): the pull-to-refresh layout
 * around a ListView. The ListView is built from the same XML attributes (divider, stack from
 * bottom, transcript mode...) and gets the id android.R.id.list.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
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
        // Like the library, the list holds one header of its own (where the pull indicator sits); callers count on it.
        lv.addHeaderView(new FrameLayout(context), null, false);
        return lv;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }
}
