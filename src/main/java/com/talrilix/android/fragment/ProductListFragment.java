/*
 * Shows a paged two-column grid of products fetched over XML-RPC, in one of three modes chosen by
 * callListApi: a name search, a brand filter or a category listing. Each request method builds a
 * filter map, raises mCurrPage and calls catalog_product.list, and right after a page-1 request it
 * also asks customapi_productlist.info for the data the filter dialog needs. onApiCallback appends
 * each returned page to productListData, saves every item as a ProductDao row and sends an
 * impression hit. Scrolling near the end asks for the next page, guarded by the loading and
 * isFinished flags, and an empty page stops paging. Applying the filter dialog resets paging so
 * the next request empties and refills the list.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.gson.reflect.TypeToken;
import com.talrilix.android.BaseActivity;
import com.talrilix.android.GITSApp;
import com.talrilix.android.ProductDetailActivity;
import com.talrilix.android.R;
import com.talrilix.android.adapters.ProductRVAdapter;
import com.talrilix.android.daos.ProductListDao;
import com.talrilix.android.daos.ProductListInfoApiDao;
import com.talrilix.android.daos.ProductListInfoItemDao;
import com.talrilix.android.models.ProductDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for grid item clicks, the filter button and the filter dialog's apply event.
 */
public class ProductListFragment extends Fragment
        implements AdapterView.OnItemClickListener, View.OnClickListener, DialogFilterRootFragment.OnSortFilterApplyListener {

    /**
     * Argument keys set by newInstance; onCreateView and callListApi also read "query",
     * "manufacturer_id" and "cat_id" from the same bundle.
     */
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_CATEGORY_TITLE = "category_title";

    /**
     * A value of 0 or less means no category: callProductListApi then sends an empty category
     * string, and onActivityCreated loads no stored rows.
     */
    private long categoryId;
    private String categoryTitle;

    private BaseActivity mActivity;
    private ObservableRecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private ProductRVAdapter mAdapter;
    private MyProgressView progressView;
    private ProgressBar progressLoadMore;

    private ProductRVAdapter.OnBuyClickListener mOnBuyClickListener;

    /**
     * Two helpers keep the listing and the info call on separate callbacks; onCreate builds both
     * and onDestroy cancels both.
     */
    private ApiHelper apiHelperProductList;

    private ApiHelper apiHelperProductInfo;

    private Crouton crouton;

    /**
     * Stays null until the info call succeeds; showFilterDialog does nothing while it is null.
     */
    ProductListInfoApiDao productListInfoApiDao;
    private ApiHelper.OnApiCallback onApiInfoCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {
        }

        @Override
        public void onSuccess(Object[] result) {
            productListInfoApiDao = ProductListInfoApiDao.parseFromObj(result[0], ProductListInfoApiDao.class);
            // Without a fault, an entry with id 0 is put first in the categories; the request
            // methods only use currFilterCatId when it is above 0, so picking it means no category
            // filter.
            if (productListInfoApiDao.getFaultMessage() == null) {
                productListInfoApiDao.getCategories().add(0, new ProductListInfoItemDao(0, "Semua Kategori"));
            }
        }

        @Override
        public void onError(String errorMessage) {
        }
    };

    /**
     * Set by onApply, then read and cleared by onPreCall of the next listing request.
     */
    boolean isSortFilterApplied = false;
    /**
     * loading blocks overlapping page requests until onSuccess or onError clears it.
     */
    private boolean loading = false;
    /**
     * Counts pages already requested; each request method raises it before calling, so the first
     * request after a reset asks for page 1.
     */
    private int mCurrPage = 0;
    /**
     * Picks which branch the shared callbacks run; the request methods set it to 2.
     */
    private int callIdx = 0;
    private boolean isFinished = false;
    /**
     * Non-null means search mode in callListApi.
     */
    private String mQuery = null;
    ObservableScrollViewCallbacks onScrollListener = new ObservableScrollViewCallbacks() {
        @Override
        public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            // After an empty page nothing more is requested until a new search or onApply clears
            // the flag.
            if (isFinished) return;

            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

            int threshold = 2;
            if (!loading) {
                // Example: 20 items loaded, first visible position 14 and 4 visible children give
                // 4 + 14 = 18, which reaches 20 - 2 = 18, so the next page is requested.
                if ((visibleItemCount + pastVisiblesItems) >= (totalItemCount - threshold)) {
                    // Set before the call so the scroll events that follow are ignored until the
                    // response clears it.
                    loading = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    callListApi();
                }
            }
        }

        @Override
        public void onDownMotionEvent() {
        }

        @Override
        public void onUpOrCancelMotionEvent(ScrollState scrollState) {
            // Scrolling up slides the filter bar down by its own height, out of view; scrolling
            // down brings it back to 0.
            if (scrollState == ScrollState.UP) {
                lin_filter.animate().translationY(lin_filter.getHeight()).setInterpolator(new AccelerateInterpolator()).start();
            } else if (scrollState == ScrollState.DOWN) {
                lin_filter.animate().translationY(0).setInterpolator(new AccelerateInterpolator()).start();
            }
        }
    };

    private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {
            // The retry button is rebound before each call; for callIdx 2 it goes through
            // callListApi, which raises mCurrPage again after onError lowered it, so the same page
            // is asked for.
            progressView.setRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callIdx == 1) {
                    } else if (callIdx == 2) {
                        callListApi();
                    }
                }
            });
            // After onApply the old rows are dropped just before the first new page is requested,
            // and the flag is cleared so later pages keep appending.
            if (isSortFilterApplied) {
                productListData.clear();
                mAdapter.notifyDataSetChanged();
                isSortFilterApplied = false;
            }
            // The full-screen progress shows only while the grid is empty; later pages use
            // progressLoadMore instead.
            if (productListData.size() == 0) {
                progressView.startProgress();
            }
        }

        @Override
        public void onSuccess(Object[] result) {
            // Collects the sku of each returned item into an "in" condition, adds the status and
            // visibility conditions, and then requests the listing with that filter.
            if (callIdx == 1) {
                Object[] listProducts = (Object[]) result[0];
                String[] skus = new String[listProducts.length];
                mapFilter = new HashMap();
                HashMap skuCondition = new HashMap();
                for (int i = 0; i < listProducts.length; i++) {
                    skus[i] = (String) ((HashMap) listProducts[i]).get("sku");
                }
                skuCondition.put("in", skus);
                mapFilter.put("sku", skuCondition);
                HashMap statusCondition = new HashMap();
                statusCondition.put("=", 1);
                mapFilter.put("status", statusCondition);
                HashMap visibilityCondition = new HashMap();
                visibilityCondition.put("neq", "1");
                mapFilter.put("visibility", visibilityCondition);

                callListApi();
            } else if (callIdx == 2) {
                // Parses the page into ProductListDao items.
                List<ProductListDao> productListSoap = Utils.parseListFromObj(result[0], new TypeToken<List<ProductListDao>>() {
                });
                progressLoadMore.setVisibility(View.GONE);
                // An empty page ends paging; on page 1 the progress view shows a no-products
                // message.
                if (productListSoap.size() == 0) {
                    isFinished = true;
                    if (crouton != null)
                        crouton.hide();

                    if (mCurrPage == 1)
                        progressView.stopAndError("Tidak ada produk", false);
                } else {
                    // A first page replaces what is on screen, including rows loaded from storage,
                    // and deletes the rows stored under this categoryId so they are rebuilt from
                    // the fresh pages.
                    if (mCurrPage == 1) {
                        productListData.clear();
                        ProductDao.deleteAll(ProductDao.class, "category_id = ?", categoryId + "");
                    }

                    // For each item the id is recorded, a ProductDao is filled and saved under
                    // categoryId, and an impression is sent whose position is the index within
                    // this page, so positions restart at 0 on each page.
                    for (int i = 0; i < productListSoap.size(); i++) {
                        ProductListDao item = productListSoap.get(i);
                        listProductId.add(item.getProduct_id());

                        ProductDao productDao = new ProductDao();
                        productDao.setCategoryId(categoryId);
                        ProductDao.setProductDaoFromObjRpc(productDao, item);
                        // Category is the first category id as text, or empty when there is none;
                        // brand is null when the item has no manufacturer.
                        Product product = new Product().setId(item.getProduct_id()).setName(item.getName())
                                .setCategory(item.getCategory_ids().isEmpty() ? "" : "" + item.getCategory_ids().get(0))
                                .setBrand(item.getManufacturer() == null ? null : item.getManufacturer().getName())
                                .setPosition(i);
                        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder()
                            .addImpression(product, "productLists");
                        Tracker t = ((GITSApp)mActivity.getApplication()).getTracker();
                        t.setScreenName("productLists");
                        t.send(screenViewBuilder.build());
                        productDao.save();
                        productListData.add(productDao);
                    }

                    mAdapter.notifyDataSetChanged();

                    progressView.stopAndGone();
                    // The scroll listener is attached only once page 1 has arrived, so no
                    // load-more can start before the grid holds data.
                    if (mCurrPage == 1) {
                        mRecyclerView.setScrollViewCallbacks(onScrollListener);
                    } else {
                        if (crouton != null)
                            crouton.hide();
                    }
                }

                // Cleared for empty and non-empty pages alike, so a later scroll or retry may
                // request again.
                loading = false;
            }
        }

        @Override
        public void onError(String errorMessage) {
            // Only listing errors are handled; the page-1 error view offers a retry.
            if (callIdx == 2) {
                if (mCurrPage == 1) {
                    progressView.stopAndError(errorMessage, true);
                }
                // Steps the page back and frees the loading flag, so the retry or the next scroll
                // asks for the same page again.
                mCurrPage--;
                loading = false;
            }
        }
    };

    /**
     * Ids of every item loaded, across all pages.
     */
    private List<String> listProductId = new ArrayList<String>();
    /**
     * The list the adapter shows; it is changed in place and followed by notifyDataSetChanged.
     */
    private List<ProductDao> productListData = new ArrayList<ProductDao>();


    /**
     * Filter and sort state taken from the dialog in onApply; the default sort is by name
     * ascending, and 0 means no category override.
     */
    private int currFilterCatId = 0; //dari dialog filter
    private List<Integer> currFilterBrandId = new ArrayList<Integer>(); // dari dialog filter
    private String currSortAttr = "name"; // dari dialog filter
    private String currSortBy = "asc"; // dari dialog filter
    /**
     * The filter map built by the last request method; callProductLitsInfoApi works on a copy of
     * it.
     */
    private HashMap mapFilter;

    private LinearLayout lin_filter;

    /**
     * The buy listener is held in a field, not in the arguments; a recreated instance takes the
     * activity as its listener in onAttach.
     */
    public static ProductListFragment newInstance(long categoryId, String title, ProductRVAdapter.OnBuyClickListener onBuyClickListener) {
        ProductListFragment fragment = new ProductListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CATEGORY, categoryId);
        args.putString(ARG_CATEGORY_TITLE, title);
        fragment.setArguments(args);

        fragment.setOnBuyClickListener(onBuyClickListener);

        return fragment;
    }

    /**
     * Needed so the system can recreate the fragment; its arguments come back from the saved
     * bundle.
     */
    public ProductListFragment() {
    }

    /**
     * Runs only when mCurrPage is 1, which the callers reach right after requesting the first
     * page. It edits only top-level keys of a shallow clone, so the listing's map stays unchanged.
     * Example: brand mode with manufacturerId 7 replaces the manufacturer condition with "=" 7,
     * while 0 drops the manufacturer key.
     */
    private void callProductLitsInfoApi(String categoryId, int manufacturerId) {
        if (mCurrPage == 1) {
            HashMap mapFilterTmp = (HashMap) mapFilter.clone();
            if (manufacturerId == 0) {
                mapFilterTmp.remove("manufacturer");
            } else {
                HashMap manufacturerCondition = new HashMap();
                manufacturerCondition.put("=", manufacturerId);
                mapFilterTmp.put("manufacturer", manufacturerCondition);
            }
            apiHelperProductInfo.call(new MageXmlRpc("customapi_productlist.info", new Object[]{
                    mapFilterTmp, categoryId
            }));
        }
    }

    /**
     * Category listing with the status and visibility conditions, plus an "in" condition on
     * manufacturer when the dialog picked brands.
     */
    private void callProductListApi() {
        mapFilter = new HashMap();
        HashMap statusCondition = new HashMap();
        statusCondition.put("=", 1);
        mapFilter.put("status", statusCondition);
        HashMap visibilityCondition = new HashMap();
        visibilityCondition.put("neq", "1");
        mapFilter.put("visibility", visibilityCondition);
        if (currFilterBrandId.size() > 0) {
            HashMap manufacturerCondition = new HashMap();
            manufacturerCondition.put("in", currFilterBrandId);
            mapFilter.put("manufacturer", manufacturerCondition);
        }

        String category = "";
        if (categoryId > 0) {
            category = categoryId + "";
        }
        HashMap<String, String> mapSort = new HashMap<>();
        mapSort.put("attribute", currSortAttr);
        mapSort.put("orderby", currSortBy);

        //set param filter
        String catId = category;
        // The dialog's category overrides the fragment's own for the listing: categoryId 12 with
        // currFilterCatId 30 sends "30", while the info call still gets "12".
        if (currFilterCatId > 0) {
            catId = currFilterCatId + "";
        }

        callIdx = 2;
        mCurrPage++;
        apiHelperProductList.call(new MageXmlRpc("catalog_product.list", new Object[]{
                mapFilter,
                "id",
                catId,
                "",
                mCurrPage,
                mapSort
        }));

        callProductLitsInfoApi(category, 0);
    }

    /**
     * Search listing: a query of "tea" becomes the condition like "%tea%". Only the dialog can add
     * a category.
     */
    private void callProductSearchApi(String query) {
        mapFilter = new HashMap();
        HashMap nameCondition = new HashMap();
        nameCondition.put("like", "%" + query + "%");
        mapFilter.put("name", nameCondition);
        HashMap statusCondition = new HashMap();
        statusCondition.put("=", 1);
        mapFilter.put("status", statusCondition);
        HashMap visibilityCondition = new HashMap();
        visibilityCondition.put("neq", "1");
        mapFilter.put("visibility", visibilityCondition);
        if (currFilterBrandId.size() > 0) {
            HashMap manufacturerCondition = new HashMap();
            manufacturerCondition.put("in", currFilterBrandId);
            mapFilter.put("manufacturer", manufacturerCondition);
        }

        HashMap<String, String> mapSort = new HashMap<>();
        mapSort.put("attribute", currSortAttr);
        mapSort.put("orderby", currSortBy);

        //set param filter
        String catId = "";
        if (currFilterCatId > 0) {
            catId = currFilterCatId + "";
        }

        callIdx = 2;
        mCurrPage++;
        apiHelperProductList.call(new MageXmlRpc("catalog_product.list", new Object[]{
                mapFilter,
                "id",
                catId,
                "",
                mCurrPage,
                mapSort
        }));

        callProductLitsInfoApi("", 0);
    }

    /**
     * Brand listing: with dialog brands [3, 5] and brandId 7 the condition is "in" [3, 5, 7]; with
     * no dialog brands it is "=" 7.
     */
    private void callProductSearchBrandApi(int brandId) {
        mapFilter = new HashMap();
        HashMap brandCondition = new HashMap();
        if (currFilterBrandId.size() > 0) {
            List<Integer> arrBrand = new ArrayList<>();
            arrBrand.addAll(currFilterBrandId);
            arrBrand.add(brandId);
            brandCondition.put("in", arrBrand);
            mapFilter.put("manufacturer", brandCondition);
        } else {
            brandCondition.put("=", brandId);
            mapFilter.put("manufacturer", brandCondition);
        }

        HashMap statusCondition = new HashMap();
        statusCondition.put("=", 1);
        mapFilter.put("status", statusCondition);

        HashMap visibilityCondition = new HashMap();
        visibilityCondition.put("neq", "1");
        mapFilter.put("visibility", visibilityCondition);

        HashMap<String, String> mapSort = new HashMap<>();
        mapSort.put("attribute", currSortAttr);
        mapSort.put("orderby", currSortBy);

        //set param filter
        String catId = "";
        if (currFilterCatId > 0) {
            catId = currFilterCatId + "";
        }

        callIdx = 2;
        mCurrPage++;
        apiHelperProductList.call(new MageXmlRpc("catalog_product.list", new Object[]{
                mapFilter,
                "id",
                catId,
                "",
                mCurrPage,
                mapSort
        }));

        // The info call gets brandId as its own "=" manufacturer condition.
        callProductLitsInfoApi("", brandId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments categoryId stays 0 and categoryTitle null.
        if (getArguments() != null) {
            categoryId = getArguments().getLong(ARG_CATEGORY);
            categoryTitle = getArguments().getString(ARG_CATEGORY_TITLE);
        }
        // mActivity is set in onAttach, which runs before onCreate, so both helpers get the host
        // activity.
        apiHelperProductList = new ApiHelper(mActivity, onApiCallback);
        apiHelperProductInfo = new ApiHelper(mActivity, onApiInfoCallback);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);

        mRecyclerView = (ObservableRecyclerView) view.findViewById(R.id.recycler_view);
        progressView = (MyProgressView) view.findViewById(R.id.view_progress_comment);
        progressLoadMore = (ProgressBar) view.findViewById(R.id.progress_loadmore);

        mRecyclerView.setHasFixedSize(true);
        // two-column grid
        mLayoutManager = new GridLayoutManager(mActivity, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ProductRVAdapter(mActivity, productListData, mOnBuyClickListener, null);
        mRecyclerView.setAdapter(mAdapter);

        // Header rows fill both columns; every other row takes one cell.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.isHeader(position) ? mLayoutManager.getSpanCount() : 1;
            }
        });

        // A non-null query puts callListApi in search mode; the toolbar edit text is shown only
        // when the query is non-empty and the view exists.
        mQuery = getArguments().getString("query");
        final EditText etToolbar = (EditText) mActivity.findViewById(R.id.toolbar_et);
        TextView toolbarTitle = (TextView) mActivity.mToolbar.findViewById(R.id.toolbar_title);
        if (!TextUtils.isEmpty(mQuery) && etToolbar != null) {
            // The edit text starts with categoryTitle, not with the query.
            etToolbar.setText(categoryTitle);
            etToolbar.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.GONE);
            etToolbar.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_SEARCH:
                                // Enter or search restarts at page 1 with the typed text; a page-1
                                // success then replaces the shown rows.
                                mCurrPage = 0;
                                isFinished = false;
                                mQuery = etToolbar.getText().toString();
                                callProductSearchApi(mQuery);
                                handled = true;
                                break;
                        }
                    }
                    // Returns true only for those keys, so other keys still reach the edit text.
                    return handled;
                }
            });
        } else {
            mActivity.setToolbarTitle(categoryTitle);
            toolbarTitle.setVisibility(View.VISIBLE);
            if (etToolbar != null) {
                etToolbar.setVisibility(View.GONE);
            }
        }

        lin_filter = (LinearLayout) view.findViewById(R.id.lin_filter);
        view.findViewById(R.id.btn_filter).setOnClickListener(this);

        // Sends a tracking event with the category title; a JSON failure is only logged.
        try {
            JSONObject props = new JSONObject();
            props.put("Category", categoryTitle);
            GITSApp.mixpanel.track("View Product Lists", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the rows stored for this category at once, ordered by the current sort such as
        // "name asc", and hides the progress when any exist; the page-1 request that follows
        // replaces them on success.
        mCurrPage = 0;
        productListData.clear();
        if (categoryId > 0) {
            productListData.addAll(ProductDao.find(ProductDao.class, "category_id = ?", new String[]{categoryId + ""},
                    null, currSortAttr + " " + currSortBy, ""));
            if (productListData.size() > 0) {
                progressView.stopAndGone();
            }
        }
        callListApi();
    }

    /**
     * Picks the mode: query first, then a manufacturer_id above 0, then cat_id; getInt yields 0
     * for a missing key, so without these keys the category listing runs.
     */
    private void callListApi() {
        if (mQuery != null) {
            callProductSearchApi(mQuery);
        } else if (getArguments().getInt("manufacturer_id") > 0) {
            callProductSearchBrandApi(getArguments().getInt("manufacturer_id"));
        } else if (getArguments().getInt("cat_id") > 0) {

        } else {
            callProductListApi();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a BaseActivity, or this cast throws ClassCastException.
        mActivity = (BaseActivity) activity;
        // A fragment the system recreates has no buy listener set; the activity is the one.
        if (mOnBuyClickListener == null) mOnBuyClickListener = mActivity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both helpers when the fragment is destroyed.
        if (apiHelperProductInfo != null) {
            apiHelperProductInfo.cancel();
        }
        if (apiHelperProductList != null) {
            apiHelperProductList.cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail screen with the clicked item's id, sku and type.
        ProductDao item = (ProductDao) parent.getItemAtPosition(position);
        ProductDetailActivity.startThisActivity(mActivity, item.getProductId(), item.getSku(), item.getType());
    }

    private void showFilterDialog() {
        // The dialog opens only once the info data has arrived; it gets the current sort and
        // filter, the info data, and this fragment as its apply listener.
        if (productListInfoApiDao != null) {
            DialogFilterRootFragment dialogFilterRootFragment = DialogFilterRootFragment.newInstance(
                    currSortAttr,
                    currSortBy,
                    currFilterCatId,
                    currFilterBrandId,
                    productListInfoApiDao,
                    this
            );

            dialogFilterRootFragment.show(getChildFragmentManager(), "filter");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_filter:
                showFilterDialog();
                break;
        }
    }

    /**
     * Must be set before onCreateView, since the adapter takes the listener when it is built
     * there.
     */
    public void setOnBuyClickListener(ProductRVAdapter.OnBuyClickListener onBuyClickListener) {
        mOnBuyClickListener = onBuyClickListener;
    }

    @Override
    public void onApply() {
        //merefresh list produk dari filter dan sort
        currFilterBrandId.clear();
        // Values are read from static fields of the dialog class.
        currFilterBrandId.addAll(DialogFilterRootFragment.FILTER_BRAND_ID);
        currFilterCatId = DialogFilterRootFragment.FILTER_CAT_ID;
        currSortAttr = DialogFilterRootFragment.SORT_ATTR;
        currSortBy = DialogFilterRootFragment.SORT_BY;

        // Resets paging and flags the list to be cleared on the next request, which goes through
        // the listing of the current mode (search, brand or category).
        mCurrPage = 0;
        isFinished = false;
        isSortFilterApplied = true;
        // The emptied list must not ask for page 2 while page 1 is on its way.
        loading = true;
        callListApi();
    }
}
