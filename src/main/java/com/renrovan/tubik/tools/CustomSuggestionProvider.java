package com.renrovan.tubik.tools;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that the search screens save through SearchRecentSuggestions
 * under this authority, and offers them as suggestions.
 */
public class CustomSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.renrovan.tubik.tools.CustomSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public CustomSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
