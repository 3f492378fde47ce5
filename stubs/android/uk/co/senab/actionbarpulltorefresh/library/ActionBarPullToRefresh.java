/*
 * Stand-in for ActionBar-PullToRefresh (Chris Banes): the builder that joins a PullToRefreshLayout
 * with its listener and says which of its children can be pulled.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {

        private boolean allChildrenArePullable;
        private OnRefreshListener listener;

        public SetupWizard allChildrenArePullable() {
            allChildrenArePullable = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setAllChildrenArePullable(allChildrenArePullable);
            layout.setOnRefreshListener(listener);
        }
    }
}
