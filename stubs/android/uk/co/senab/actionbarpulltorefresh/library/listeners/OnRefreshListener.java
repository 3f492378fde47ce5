/*
 * Stand-in for ActionBar-PullToRefresh (Chris Banes): the listener told when the user pulls a
 * PullToRefreshLayout far enough to start a refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /**
     * @param view the pulled child of the layout
     */
    void onRefreshStarted(View view);
}
