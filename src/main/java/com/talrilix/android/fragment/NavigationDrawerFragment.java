/*
 * Drives a navigation drawer made of a fixed header of buttons above an expandable list of shop
 * categories. On create it fills the shared category list from a Gson JSON cache in preferences,
 * then requests the category tree with the XML-RPC method "catalog_category.tree". A successful
 * reply rebuilds that list, caches it again and refreshes the adapter. Header buttons and child
 * rows go through selectItem, which forwards a type (0, 2 or 3 from the home, wishlist and account
 * buttons, 1 for a category), a category id and a title to the host activity. The host must
 * implement OnChangeMainActivityFragment and call setUp before the drawer can be closed.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrilix.android.LoginActivity;
import com.talrilix.android.PageActivity;
import com.talrilix.android.R;
import com.talrilix.android.adapters.NavDrawerAdapter;
import com.talrilix.android.listener.OnChangeMainActivityFragment;
import com.talrilix.android.models.CategoryTreeDao;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Host activity as callback, set in onAttach and cleared in onDetach, so selectItem notifies
     * nothing while the fragment is detached.
     */
    private OnChangeMainActivityFragment mCallbacks;

    /**
     * Created in onCreate and cancelled in onStop.
     */
    private ApiHelper apiHelper;

    private FloatingGroupExpandableListView mDrawerListView;

    private View mHeader;

    /**
     * Kept unwrapped, apart from the wrapper given to the list, so onChildClick and onSuccess
     * reach the category adapter directly.
     */
    private BaseExpandableListAdapter mAdapter;

    private View mFragmentContainerView;

    private DrawerLayout mDrawerLayout;

    private AppCompatActivity mActivity;

    /**
     * The adapter is built on this list. onSuccess clears and refills this same instance instead
     * of assigning a new one, then notifies that adapter.
     */
    private List<CategoryTreeDao> mCats = new ArrayList<>();

    /**
     * Position of the one expanded group, or -1 before any group has been expanded.
     */
    private int lastExpandedGroupPos = -1;

    /**
     * Runs before onCreateView, so the cached categories are already in mCats when the adapter is
     * built on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // At this point only mCallbacks is set, by onAttach, because no views exist yet. So this
        // just tells the activity to show type 0, the same as the home button. A recreated
        // activity keeps the page its fragment manager restores.
        if (savedInstanceState == null) selectItem(0, 0, null);

        // parse saved json category from prefs
        String json = Utils.getPrefString(mActivity, "categories_json");
        // Null when nothing has been cached yet, as on a first run, and the list then stays empty
        // until the request succeeds.
        if (json != null) {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds
            // CategoryTreeDao elements and not plain maps.
            Type collectionType = new TypeToken<List<CategoryTreeDao>>() {
            }.getType();
            List<CategoryTreeDao> cats = new Gson().fromJson(json, collectionType);
            mCats.addAll(cats);
        }

        // The reply comes back through onApiCallback. Until it does, the list shows only what the
        // cache held.
        apiHelper = new ApiHelper(mActivity, onApiCallback);
        apiHelper.call(new MageXmlRpc[] { new MageXmlRpc("catalog_category.tree", new Object[] { "1", "id" })});
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root view is the floating-group list itself, so the inflated view is cast
        // and returned as the fragment's view.
        mDrawerListView = (FloatingGroupExpandableListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

		// The list is passed only for layout parameters. attachToRoot is false because the header
		// is added on its own a few lines below.
		mHeader = inflater.inflate(R.layout.view_navdrawer_header, mDrawerListView, false);
        mHeader.findViewById(R.id.btn_home).setOnClickListener(this);
        mHeader.findViewById(R.id.btn_wishlist).setOnClickListener(this);
        mHeader.findViewById(R.id.btn_account).setOnClickListener(this);
        mHeader.findViewById(R.id.btn_login).setOnClickListener(this);
        mHeader.findViewById(R.id.btn_logout).setOnClickListener(this);
        mHeader.findViewById(R.id.btn_shipping_policy).setOnClickListener(this);
        mHeader.findViewById(R.id.btn_faq).setOnClickListener(this);

		initHeader();

        // Passing false for selectable means the header row can't be picked as a list item, so its
        // only clicks come from its buttons.
        mDrawerListView.addHeaderView(mHeader, null, false);

        mAdapter = new NavDrawerAdapter(mActivity, mCats);
        // The list gets the wrapper around mAdapter and not mAdapter itself.
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(mAdapter);
        mDrawerListView.setAdapter(wrapperAdapter);
        mDrawerListView.setOnChildClickListener(this);
        mDrawerListView.setOnGroupExpandListener(this);
        return mDrawerListView;
    }

	/**
	 * Does nothing until onCreateView has built mHeader. When logged in it hides login and shows
	 * logout and account. Otherwise it does the reverse.
	 */
	public void initHeader() {
		if (mHeader != null) {
			if (Utils.isLoggedIn(mActivity)) {
				mHeader.findViewById(R.id.btn_login).setVisibility(View.GONE);
				mHeader.findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
				mHeader.findViewById(R.id.btn_account).setVisibility(View.VISIBLE);
			} else {
				mHeader.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
				mHeader.findViewById(R.id.btn_logout).setVisibility(View.GONE);
				mHeader.findViewById(R.id.btn_account).setVisibility(View.GONE);
			}			
		}
	}

    /**
     * False until setUp has supplied the drawer layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Looks fragmentId up in the activity, so the host must call it once the drawer's container
     * view is in the activity layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = mActivity.findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Each step is null-checked because onCreate calls this before the list or drawer exist. In
     * that call only the callback is reached.
     */
    private void selectItem(int type, int categoryId, String title) {
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(type, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onChangeMainActivityFragment(type, categoryId, title);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast runs before the callback check, so a host that isn't an AppCompatActivity
        // fails here with the platform's own ClassCastException.
        mActivity = (AppCompatActivity) activity;
        try {
            // A host without the callback interface fails at attach time with this message, not
            // later at the first selection.
            mCallbacks = (OnChangeMainActivityFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the category request started in onCreate once the fragment stops.
		if (apiHelper != null) {
			apiHelper.cancel();
		}
	}

    private ActionBar getActionBar() {
        return mActivity.getSupportActionBar();
    }

	@Override
	public void onClick(View v) {
		// Home, wishlist and account go through selectItem with category 0. Login, shipping and
		// FAQ open other activities and close the drawer at its start edge directly.
		switch (v.getId()) {
            case R.id.btn_login:
                mDrawerLayout.closeDrawer(Gravity.START);
                LoginActivity.startThisActivity(mActivity);
                break;
            case R.id.btn_home:
                selectItem(0, 0, null);
                break;
            case R.id.btn_wishlist:
                selectItem(2, 0, null);
                break;
            case R.id.btn_account:
                selectItem(3, 0, null);
                break;
            case R.id.btn_shipping_policy:
                PageActivity.startThisActivity(mActivity, "Pengiriman", "shipping");
                mDrawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.btn_faq:
                PageActivity.startThisActivity(mActivity, "Tanya Jawab", "faq");
                mDrawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.btn_logout:
                mDrawerLayout.closeDrawer(Gravity.START);
                // Nothing is cleared until the dialog's first listener runs. It deletes all
                // preferences, the cached categories included, and all cart rows, then opens login
                // and finishes this activity. The second listener only cancels the dialog.
                Utils.logoutDialog(mActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.deleteAllPref(mActivity);
                        ProductCartDao.deleteAll(ProductCartDao.class);
                        LoginActivity.startThisActivity(mActivity);
                        mActivity.finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
            default:
                break;
		}
	}

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Reads the child from the unwrapped adapter and sends type 1 with its id and name.
        // Returning true marks the click as handled.
        CategoryTreeDao categoryDao = (CategoryTreeDao) mAdapter.getChild(groupPosition, childPosition);
        selectItem(1, (int) categoryDao.getCatId(), categoryDao.getName());
        return true;
    }

    private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {

        }

        @Override
        public void onSuccess(Object[] result) {
            // The reply is nested: result[0] is the root map, and the first entry of its
            // "children" holds the top-level categories in its own "children".
            HashMap<String, Object> hash = (HashMap<String, Object>) result[0];
            Object[] children = (Object[]) hash.get("children");
            children = (Object[]) ((HashMap<String, Object>) children[0]).get("children");
            // mCats becomes flat, not nested. Each kept top-level category is followed by its
            // active second-level ones. For example, active A with active child B, whose children
            // are active C and inactive D, yields [A (level 1, no children), B (level 2, children
            // SEMUA B and C)].
            mCats.clear();
            for (int i = 0; i < children.length; i++) {
                HashMap<String, Object> catObject = (HashMap<String, Object>) children[i];
                // Top-level entries are kept only when active and not named "sales" in any letter
                // case.
                if (catObject.get("is_active").equals("1") &&
                    !catObject.get("name").toString().equalsIgnoreCase("sales")) {
                    CategoryTreeDao cat1 = new CategoryTreeDao();
                    cat1.setName(catObject.get("name").toString());
                    cat1.setCatId(Integer.parseInt(catObject.get("category_id").toString()));
                    cat1.setLevel(1);
                    // Top-level entries get an empty, non-null child list.
                    cat1.setChildren(new ArrayList<CategoryTreeDao>());
                    mCats.add(cat1);

                    Object[] children2 = (Object[]) catObject.get("children");
                    for (int j = 0; j < children2.length; j++) {
                        HashMap<String, Object> catObject1 = (HashMap<String, Object>) children2[j];
                        if (catObject1.get("is_active").toString().equals("1")) {
                            CategoryTreeDao cat2 = new CategoryTreeDao();
                            cat2.setName(catObject1.get("name").toString());
                            cat2.setCatId(Integer.parseInt(catObject1.get("category_id").toString()));
                            cat2.setLevel(2);

                            List<CategoryTreeDao> cats3 = new ArrayList<>();

                            CategoryTreeDao cat3 = new CategoryTreeDao();
                            // This entry is put first and carries the second-level category's own
                            // id, so the parent itself can be picked from its child rows.
                            cat3.setName("SEMUA " + catObject1.get("name").toString());
                            cat3.setCatId(Integer.parseInt(catObject1.get("category_id").toString()));
                            cat3.setLevel(3);
                            cats3.add(cat3);

                            Object[] children3 = (Object[]) catObject1.get("children");
                            for (int k = 0; k < children3.length; k++) {
                                HashMap<String, Object> catObject2 = (HashMap<String, Object>) children3[k];
                                if (catObject2.get("is_active").toString().equals("1")) {
                                    CategoryTreeDao cat31 = new CategoryTreeDao();
                                    cat31.setName(catObject2.get("name").toString());
                                    cat31.setCatId(Integer.parseInt(catObject2.get("category_id").toString()));
                                    cat31.setLevel(3);
                                    cats3.add(cat31);
                                }
                            }
                            cat2.setChildren(cats3);
                            mCats.add(cat2);
                        }
                    }

                }

            }

            // save categories
            String json = new Gson().toJson(mCats);
            Utils.saveToPref(mActivity, "categories_json", json);

            mAdapter.notifyDataSetChanged();
        }

        // On error mCats is left as it was, so the cached categories stay shown.
        @Override
        public void onError(String errorMessage) {

        }
    };

    @Override
    public void onGroupExpand(int groupPosition) {
        // Keeps at most one group open. With group 2 open, expanding 5 collapses 2 and stores 5.
        // Expanding the stored group again collapses nothing.
        if ((lastExpandedGroupPos != -1)
                && (groupPosition != lastExpandedGroupPos)) {
            mDrawerListView.collapseGroup(lastExpandedGroupPos);
        }
        lastExpandedGroupPos = groupPosition;
    }
}
