package com.talrilix.android;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.talrilix.android.fragment.AccountFragment;
import com.talrilix.android.fragment.HomeFragment;
import com.talrilix.android.fragment.NavigationDrawerFragment;
import com.talrilix.android.fragment.ProductListFragment;
import com.talrilix.android.fragment.WishlistFragment;
import com.talrilix.android.listener.OnChangeMainActivityFragment;

/**
 * The start screen: the navigation drawer and, in R.id.container, the home, category, wishlist or
 * account page the drawer chooses. The buy listener of the product grids is BaseActivity's.
 */
public class MainActivity extends BaseActivity implements OnChangeMainActivityFragment {

    public static final String ACTION_CHANGE_FRAGMENT = "change_main_act_fragment";

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    private MenuItem mItemSearch;

    /**
     * Category links (slideshow, brand gallery, shop by category) arrive here with "catId" as a
     * String and "catName", and open that category as type 1.
     */
    private BroadcastReceiver mChangeFragmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int catId = Integer.parseInt(intent.getStringExtra("catId"));
            onChangeMainActivityFragment(1, catId, intent.getStringExtra("catName"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation, inflating the drawer fragment already asks for type 0 (its onCreate),
        // so the home page is committed from inside this call.
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);
        getSupportActionBar().setHomeAsUpIndicator(new IconDrawable(this, Iconify.IconValue.fa_bars)
                .colorRes(R.color.black)
                .actionBarSize());

        LocalBroadcastManager.getInstance(this).registerReceiver(mChangeFragmentReceiver,
                new IntentFilter(ACTION_CHANGE_FRAGMENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login and logout happen in other screens; the drawer header follows them here.
        mNavigationDrawerFragment.initHeader();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChangeFragmentReceiver);
        super.onDestroy();
    }

    @Override
    public void onChangeMainActivityFragment(int type, int categoryId, String title) {
        Fragment fragment;
        switch (type) {
            case 1:
                fragment = ProductListFragment.newInstance(categoryId, title, this);
                break;
            case 2:
                fragment = WishlistFragment.newInstance();
                break;
            case 3:
                fragment = AccountFragment.newInstance();
                break;
            default:
                fragment = HomeFragment.newInstance(this);
                break;
        }
        // An open search box takes the toolbar's title out; the new page sets that title.
        if (mItemSearch != null) {
            mItemSearch.collapseActionView();
        }
        // The broadcast can come while this screen is stopped (ShopByCategoryActivity sends it
        // and closes), after the state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        final MenuItem itemSearch = mItemSearch = menu.findItem(R.id.action_search);
        itemSearch.setIcon(new IconDrawable(this, Iconify.IconValue.fa_search)
                .colorRes(R.color.black)
                .actionBarSize());
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) itemSearch.getActionView();
        // The searchable configuration gives the recent-search suggestions.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(
                new ComponentName(this, SearchResultActivity.class)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The same ACTION_SEARCH intent the searchable configuration would send.
                Intent intent = new Intent(MainActivity.this, SearchResultActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                itemSearch.collapseActionView();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        MenuItem itemCart = menu.findItem(R.id.action_cart);
        itemCart.setIcon(new IconDrawable(this, Iconify.IconValue.fa_shopping_cart)
                .colorRes(R.color.black)
                .actionBarSize());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button opens the drawer instead of closing the screen.
        if (id == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.START);
            return true;
        } else if (id == R.id.action_cart) {
            CartActivity.startThisActivity(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
