/*
 * Stand-in for QuickReturnHeader (Manuel Peinado), in the form the app calls it: the header view
 * lies over the top of the list. createView adds an empty list header of the header's height so
 * the first rows are not hidden, then moves the header with the scroll: it scrolls away with the
 * rows and comes back as soon as the list is scrolled back up.
 */
package com.manuelpeinado.quickreturnheader;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class QuickReturnHeaderHelper {

    private final Context context;
    private final ListView list;
    private final View header;

    private int headerHeight;
    private int lastFirst;
    private int lastTop;

    public QuickReturnHeaderHelper(Context context, ListView list, View header) {
        this.context = context;
        this.list = list;
        this.header = header;
    }

    public View createView(int headerHeight) {
        this.headerHeight = headerHeight;
        View placeholder = new View(context);
        placeholder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
        list.addHeaderView(placeholder, null, false);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onListScroll(firstVisibleItem);
            }
        });
        return placeholder;
    }

    private void onListScroll(int first) {
        View child = list.getChildAt(0);
        if (child == null) {
            return;
        }
        int top = child.getTop();
        int dy;
        if (first == lastFirst) {
            dy = top - lastTop;
        } else {
            // Another row is now first: the rows moved by about as many row heights.
            dy = (lastFirst - first) * child.getHeight();
        }
        lastFirst = first;
        lastTop = top;

        float y = Math.max(-headerHeight, Math.min(0, header.getTranslationY() + dy));
        if (first == 0) {
            // The empty list header is showing: the header stays at least where it is.
            y = Math.max(y, top);
        }
        header.setTranslationY(y);
    }
}
