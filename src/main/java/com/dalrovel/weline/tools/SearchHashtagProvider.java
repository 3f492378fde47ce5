/*
 * Recent-search suggestion provider that saves each submitted query under an authority equal to
 * this class's fully qualified name, which the manifest entry and any SearchRecentSuggestions
 * writer must use as well.
 */
package com.dalrovel.weline.tools;

import android.content.SearchRecentSuggestionsProvider;

public class SearchHashtagProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = SearchHashtagProvider.class.getName();

    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchHashtagProvider() {
        super();
        setupSuggestions(AUTHORITY, MODE);
    }
}
