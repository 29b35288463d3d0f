package com.talrilix.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import com.talrilix.android.fragment.ProductListFragment;

/**
 * Products found by name (a query, or ACTION_SEARCH from the main screen's SearchView) or by
 * brand, in a ProductListFragment under a toolbar with the search box.
 */
public class SearchResultActivity extends BaseActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_QUERY = "query";
    private static final String EXTRA_MANUFACTURER_ID = "manufacturer_id";

    public static void startThisActivity(Context ctx, String title, String query) {
        Intent intent = new Intent(ctx, SearchResultActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_QUERY, query);
        ctx.startActivity(intent);
    }

    public static void startThisActivityBrand(Context ctx, String title, int manufacturerId) {
        Intent intent = new Intent(ctx, SearchResultActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MANUFACTURER_ID, manufacturerId);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the FragmentManager restores the list that was shown.
        if (savedInstanceState == null) {
            showResult(getIntent());
        }
    }

    /**
     * The activity is singleTop, so a search sent while it is on top comes here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showResult(intent);
    }

    private void showResult(Intent intent) {
        String title;
        String query;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            title = query;
            // Kept for the SearchView's recent-search suggestions.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
            suggestions.saveRecentQuery(query, null);
        } else {
            query = intent.getStringExtra(EXTRA_QUERY);
            title = intent.getStringExtra(EXTRA_TITLE);
        }

        // Category 0: the fragment lists by "query" (search mode, with the toolbar's edit box)
        // or, without one, by "manufacturer_id".
        ProductListFragment fragment = ProductListFragment.newInstance(0, title, this);
        if (query != null) {
            fragment.getArguments().putString("query", query);
        } else {
            fragment.getArguments().putInt("manufacturer_id", intent.getIntExtra(EXTRA_MANUFACTURER_ID, 0));
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
