/*
 * Searchable dialog for picking one item, which subclasses fill with data. initUI finds the search
 * field, list, empty text and progress bar; both typing and the keyboard search or enter action
 * send the field's text to search. load and search do nothing here: subclasses override them to
 * request data and then call showLoading, showList or showEmpty, each of which leaves exactly one
 * of list, empty text and progress bar visible. OnPickupListener receives the picked item of type
 * T. The title and message getters return empty strings unless overridden.
 */
package com.dalrovel.weline.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.base.BaseDialogFragment;
import com.dalrovel.weline.tools.Formatter;

public class BasePickupDialog<T> extends BaseDialogFragment {

    public static final String TAG = "BasePickupDialog";

    protected EditText etSearch;
    protected ListView lvItems;
    protected TextView tvEmpty;
    protected ProgressBar pbLoading;
    /**
     * Receives the picked item; it may be null, so subclasses check it before calling.
     */
    protected OnPickupListener<T> listener;

    /**
     * The IME search action searches directly. For the IME_NULL case, only the key-down event
     * triggers a search, so a press whose key-up also arrives here runs one search. Returning true
     * marks the event as consumed.
     */
    TextView.OnEditorActionListener onSearchAction = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                String query = etSearch.getText().toString();
                search(query);
                handled = true;
            } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String query = etSearch.getText().toString();
                search(query);
                handled = true;
            }
            return handled;
        }
    };

    private static final int DELAY = 2000;

    private TextWatcher searchTextWatcher = new TextWatcher() {

        private long lastTimeTextChanged = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Runs search after every edit, so each typed character starts a search in the subclass,
        // and subclasses must cope with rapid repeated calls.
        @Override
        public void afterTextChanged(Editable s) {
            String query = etSearch.getText().toString();
            Log.d(TAG, "afterTextChanged:" + query);
            search(query);

        }
    };

    /**
     * Stores the listener and returns this for chaining.
     */
    public BasePickupDialog listener(OnPickupListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title comes from getTitle, which runs before the view is inflated, so overrides must
        // not depend on the view.
        getDialog().setTitle(Formatter.string(getTitle()));

        return initUI(inflater.inflate(R.layout.dialog_base_pickup, container, false));
    }

    private View initUI(View v) {
        etSearch = (EditText) v.findViewById(R.id.dialog_base_pickup_et_search);
        etSearch.addTextChangedListener(searchTextWatcher);
        etSearch.setOnEditorActionListener(onSearchAction);

        lvItems = (ListView) v.findViewById(R.id.dialog_base_pickup_lv_items);

        tvEmpty = (TextView) v.findViewById(R.id.dialog_base_pickup_tv_empty);
        // The empty text and progress bar start hidden, and stay hidden until a subclass calls a
        // state method.
        tvEmpty.setVisibility(View.GONE);

        pbLoading = (ProgressBar) v.findViewById(R.id.dialog_base_pickup_pb_loading);
        pbLoading.setVisibility(View.GONE);
        return v;
    }

    /**
     * Hook for loading the initial data; empty here.
     */
    protected void load() {
    }

    /**
     * Called with the current field text after every edit and on the search action, including an
     * empty query.
     */
    protected void search(String query) {
    }

    protected void showList() {
        // The null checks let these state methods be called before initUI has run without a crash.
        if (tvEmpty != null) {
            tvEmpty.setVisibility(View.GONE);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }
        if (lvItems != null) {
            lvItems.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the list visible first, then sets the adapter.
     */
    protected void showList(ListAdapter adapter) {
        showList();
        if (lvItems != null) {
            lvItems.setAdapter(adapter);
        }
    }

    protected void showLoading() {
        if (lvItems != null) {
            lvItems.setVisibility(View.GONE);
        }
        if (tvEmpty != null) {
            tvEmpty.setVisibility(View.GONE);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.VISIBLE);
        }
    }

    protected void showEmpty(String text) {
        if (lvItems != null) {
            lvItems.setVisibility(View.GONE);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }
        if (tvEmpty != null) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(text);
        }
    }

    protected void showEmpty(int textId) {
        // Resolves a string resource id, so the fragment must be attached, as getString requires.
        showEmpty(getString(textId));
    }

    /**
     * These defaults return empty strings; subclasses override them to supply the title and the
     * no-data, no-search and error texts passed to showEmpty.
     */
    protected String getTitle() {
        return "";
    }

    protected String getErrorMessage() {
        return "";
    }

    protected String getNoDataMessage() {
        return "";
    }

    protected String getNoSearchMessage() {
        return "";
    }

    public interface OnPickupListener<T> {
        void onItemPicked(T item);
    }

    public OnPickupListener getListener() {
        return listener;
    }

    public void setListener(OnPickupListener listener) {
        this.listener = listener;
    }
}
