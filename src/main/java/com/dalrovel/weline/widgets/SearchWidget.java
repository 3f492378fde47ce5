/*
 * Combines an autocomplete text field and a clear button into a search bar that reports to a
 * SearchListener. Every text change goes through the watcher. It stores the text in query, shows
 * the clear button only for non-empty text, and then either cancels the search (empty text) or
 * asks for suggestions (at least minSymbols characters). The listener answers by passing a list to
 * showSuggestions, which fills the dropdown. The keyboard search key and a tapped suggestion both
 * end in onSearch with the current query.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;

import java.util.List;

public class SearchWidget extends RelativeLayout {

    public static final String TAG = "SearchWidget";

    protected AutoCompleteTextView atvSearch;
    protected Button bClear;

    protected ArrayAdapter<String> adapter;

    protected SearchListener searchListener;

    /**
     * Follows the field text through the watcher; a tapped suggestion and setQuery also write it.
     */
    protected String query;

    /**
     * With the default of 2, typing "a" asks for nothing, while "ab" calls onSuggestionsRequest.
     */
    protected int minSymbols = 2;

    public interface SearchListener {
        void onSearch(String query);
        void onSuggestionsRequest(String query);
        void onSearchCancel();
    }

    public SearchWidget(Context context) {
        super(context);
        init();
    }

    public SearchWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating with this as the root attaches the layout's views to the widget, so v is the
        // widget itself and the lookups search its new children.
        View v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_search, this);

        atvSearch = (AutoCompleteTextView) v.findViewById(R.id.widget_search_atv);
        atvSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        atvSearch.setOnEditorActionListener(editorActionListener);
        atvSearch.setOnItemClickListener(suggestionListener);
        atvSearch.addTextChangedListener(searchTextWatcher);

        bClear = (Button) v.findViewById(R.id.widget_search_clear);
        // Hidden at the start because the field begins empty; the watcher toggles it after that.
        bClear.setVisibility(View.GONE);
        bClear.setOnClickListener(clearListener);
    }

    protected TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        //
        // search button pushed on the keyboard
        //
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if(searchListener != null) {
                    // The stored query is sent whatever its length compared with minSymbols. It is
                    // still null if the text never changed and setQuery was never called.
                    searchListener.onSearch(query);
                }
            }
            // Returning false leaves the action unconsumed, so the system's default handling still
            // runs.
            return false;
        }
    };

    protected AdapterView.OnItemClickListener suggestionListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
            //
            // Suggestion was clicked
            //
            // The chosen suggestion becomes the query directly; the watcher may also react to the
            // text set by the dropdown.
            query = (String)adapterView.getAdapter().getItem(pos);
            atvSearch.dismissDropDown();
            atvSearch.clearFocus();
            if(searchListener != null) {
                searchListener.onSearch(query);
            }
        }
    };

    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Setting empty text runs the watcher, which hides the button and calls
            // onSearchCancel. Dropping the adapter keeps old suggestions from showing again.
            atvSearch.setText("");
            atvSearch.setAdapter(null);
            atvSearch.dismissDropDown();
            bClear.setVisibility(View.GONE);
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {

        private long lastTimeTextChanged = 0;
        private boolean isEmpty = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable editable) {
            query = atvSearch.getText().toString();
            isEmpty = TextUtils.isEmpty(query);

            Log.d(TAG, "afterTextChanged:" + query);

            bClear.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            // Empty text cancels the search even when the text was cleared from code, such as by
            // setQuery(null).
            if(isEmpty) {
                if(searchListener != null) {
                    searchListener.onSearchCancel();
                }
            } else {
                if(query.length() >= minSymbols) {
                    if(searchListener != null) {
                        searchListener.onSuggestionsRequest(query);
                    }
                }
            }
        }
    };

    public void setQuery(String query) {
        this.query = query;
        // setText runs the watcher, which overwrites query with the field text. A null query
        // therefore becomes "" and triggers onSearchCancel.
        atvSearch.setText(query == null ? "" : query);
    }

    public void showSuggestions(List<String> suggestions) {
        // The watcher is detached while the adapter changes, so no text change made during these
        // steps reaches the listener.
        atvSearch.removeTextChangedListener(searchTextWatcher);

        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, suggestions);
        atvSearch.setAdapter(adapter);

        // Opens the dropdown while the text field has the focus.
        if(atvSearch.hasFocus()) {
            atvSearch.showDropDown();
        }

        atvSearch.addTextChangedListener(searchTextWatcher);
    }

    public int getMinSymbols() {
        return minSymbols;
    }

    public void setMinSymbols(int minSymbols) {
        this.minSymbols = minSymbols;
    }

    public SearchListener getSearchListener() {
        return searchListener;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }
}
