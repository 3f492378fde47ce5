package com.dalrovel.weline.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * List fragment that keeps its root view while it is detached from a tab, so the same list comes
 * back on attach. onCreateRoot runs each time the root is handed out.
 */
public abstract class BaseListPersistentFragment extends BaseListFragment {

    protected View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = super.onCreateView(inflater, container, savedInstanceState);
            txtNoItems.setOnClickListener(getOnNoDataClickListener());
        } else if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        onCreateRoot(root);
        return root;
    }

    protected void onCreateRoot(View root) {
    }

    /**
     * Called when the no-items text is tapped; null leaves it inert.
     */
    public View.OnClickListener getOnNoDataClickListener() {
        return null;
    }
}
