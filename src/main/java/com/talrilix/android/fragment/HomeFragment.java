/*
 * Shows a two-column product grid under a header view, filled from a remote product list that is
 * kept in a static cache so that later views skip the network call. onAttach must run first,
 * because onCreateView uses the attached activity for the toolbar, inflation and the API helper.
 * onCreateView builds the grid, reuses or inflates the header, and then either calls the API or
 * rebuilds from the cache. Both paths end in initDataProduct, which replaces the locally saved
 * rows of category -1 and refreshes the adapter. The success callback acts only when callIdx marks
 * the product-list request.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrilix.android.BaseActivity;
import com.talrilix.android.GITSApp;
import com.talrilix.android.R;
import com.talrilix.android.WebActivity;
import com.talrilix.android.adapters.ProductRVAdapter;
import com.talrilix.android.daos.ProductListDao;
import com.talrilix.android.listener.OnChangeMainActivityFragment;
import com.talrilix.android.models.ProductDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {

    /**
     * Static, so it outlives this fragment's views and instances; the product-list success path is
     * the only code that refills it, and onCreateView uses its size to decide whether to call the
     * API.
     */
    private static List<ProductListDao> productListSoap = new ArrayList<>();
    private OnChangeMainActivityFragment mListener;
    private BaseActivity mActivity;
    private GridLayoutManager mLayoutManager;
    private ProductRVAdapter mAdapter;
    private ProductRVAdapter.OnBuyClickListener mOnBuyClickListener;
    /**
     * Static, so the header is inflated once per activity and shared by its instances. A reused
     * header must be detached from its previous parent before a new adapter adds it, because a
     * view can have only one parent.
     */
    private static View vHeader;
    private RecyclerView mRecyclerView;
    private LinearLayout selectorCat;

    private ApiHelper apiHelperProductList;
    /**
     * Starts at 0, so onSuccess ignores any result until callApi has set it to 1.
     */
    private int callIdx = 0;
    private MyProgressView progressView;

    /**
     * Handles the product-list request made through apiHelperProductList.
     */
    private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {

        }

        @Override
        public void onSuccess(Object[] result) {
            if (callIdx == 1) {
                productListSoap.clear();
                // result[0] is the first (and only) call of the batch; the cache is cleared first
                // so a new response replaces the old list rather than appending to it.
                productListSoap.addAll(Utils.<ProductListDao>parseListFromObj(result[0], new TypeToken<List<ProductListDao>>() {
                }));
                initDataProduct(productListSoap);

                progressView.stopAndGone();
            }
        }

        @Override
        public void onError(String errorMessage) {
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
            // On failure the cache is left as it was, so the next view that finds it empty calls
            // the API again.
            progressView.stopAndGone();
        }
    };

    private List<String> listProductId = new ArrayList<>();
    /**
     * The adapter is given this same list object, so it is only cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<ProductDao> productListData = new ArrayList<>();

    /**
     * The buy listener is kept on the instance, not in the argument Bundle. A recreated instance
     * takes the activity as its listener in onAttach.
     */
    public static HomeFragment newInstance(ProductRVAdapter.OnBuyClickListener onBuyClickListener) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setOnBuyClickListener(onBuyClickListener);
        return fragment;
    }

    /**
     * Logs the first result as JSON, or the error text, under the tag "test".
     */
    private ApiHelper.OnApiCallback apiHelperTestCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {

        }

        @Override
        public void onSuccess(Object[] result) {
            Log.e("test", (new Gson()).toJson(result[0]));
        }

        @Override
        public void onError(String errorMessage) {
            Log.e("test", errorMessage);
        }
    };


    /**
     * Needs mAdapter to exist, which holds on both paths because the adapter is made in
     * onCreateView before either path runs. For example, a cache of 3 items removes all rows with
     * category_id -1, saves 3 new ones with category -1, and leaves productListData with exactly
     * those 3.
     */
    private void initDataProduct(List<ProductListDao> productListSoap) {
        productListData.clear();
        // Without this delete, each refresh would add another copy of every product under category
        // -1.
        ProductDao.deleteAll(ProductDao.class, "category_id = ?","-1");
        for (int i = 0; i < productListSoap.size(); i++) {
            ProductListDao item = productListSoap.get(i);
            listProductId.add(item.getProduct_id());
            ProductDao productDao = new ProductDao();
            productDao.setCategoryId(-1L);
            ProductDao.setProductDaoFromObjRpc(productDao, item);
            productDao.save();
            productListData.add(productDao);
        }
        mAdapter.notifyDataSetChanged();
    }

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity.setToolbarTitle(null);
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        progressView = (MyProgressView) view.findViewById(R.id.view_progress_comment);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new GridLayoutManager(mActivity, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A header is reused only if it was inflated for this same activity; one from an earlier
        // activity is inflated again.
        if (vHeader != null && vHeader.getContext() == mActivity) {
            ViewGroup vParent = (ViewGroup) vHeader.getParent();
            if (vParent != null) {
                vParent.removeView(vHeader);
            }
        } else {
            // Inflated with no parent, because the adapter attaches it to the grid.
            vHeader = inflater.from(mActivity).inflate(R.layout.view_home_header, null);
            // The header fragment is looked up and wired only when the header is inflated, first
            // or for a new activity. Reused headers keep the listener set here.
            HomeHeaderFragment fragmentSlideshow = (HomeHeaderFragment) getFragmentManager().findFragmentById(R.id.fragment_home_header);
            fragmentSlideshow.setOnChangeMainActivityFragment(mListener);
        }

        // The adapter treats the header as one of its positions, which is why the span lookup
        // below asks it which position that is.
        mAdapter = new ProductRVAdapter(mActivity, productListData, mOnBuyClickListener, vHeader);
        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header takes all 2 columns and each product takes 1, so products sit two to
                // a row below a full-width header.
                return mAdapter.isHeader(position) ? mLayoutManager.getSpanCount() : 1;
            }
        });

        apiHelperProductList = new ApiHelper(mActivity, onApiCallback);
        int quoteId = Utils.getPrefInt(mActivity, "cart_id");
        Log.e("test", "quote: " + quoteId);
        // An empty cache means no successful load yet (or an empty list), so the API is called;
        // otherwise the cached list is turned into rows without a request.
        if(productListSoap.size()==0){
            callApi();
        }else{
            initDataProduct(productListSoap);
        }

        // track dashboard view
        GITSApp.mixpanel.track("View Dashboard", null);
        return view;
    }

    private void callApi() {
        // The filter ends up as {"status": {"=": 1}, "em_hot": {"=": 1}}.
        Map<String, Object> mapFilter = new HashMap<>();
        Map<String, Integer> where = new HashMap<>();
        where.put("=", 1);
        mapFilter.put("status", where);
        Map<String, Integer> where1 = new HashMap<>();
        where1.put("=", 1);
        mapFilter.put("em_hot", where1);
        // Set before the call so the callback recognises this response.
        callIdx = 1;
        apiHelperProductList.call(new MageXmlRpc[]{new MageXmlRpc("catalog_product.list", new Object[]{mapFilter, "id", "", 20, 1})});
    }

    private void test(){
        String url = "https://devel.shop.example/sa/gateToPayment.php?";
        url += "&paymentMethod=installment";
        url += "&order_id=100000038";
        url += "&bill_total=84300.0";
        url += "&bill_reff=100000038";
        url += "&cust_name=Test Customer";
        url += "&street=Sample Street";
        url += "&city=SAMPLE CITY";
        url += "&state=Sample State";
        url += "&msisdn=080000000000";
        url += "&cust_email=customer@example.com";
        url += "&siteid=YOUR_SITE_ID";
        WebActivity.startThisActivity(mActivity, "Payment #100000038", url, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a BaseActivity.
        mActivity = (BaseActivity) activity;
        // A fragment the system recreates has no buy listener set; the activity is the one.
        if (mOnBuyClickListener == null) mOnBuyClickListener = mActivity;
        try {
            mListener = (OnChangeMainActivityFragment) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host activity, so a wrong host fails on attach
            // rather than later.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the old activity.
        mListener = null;
    }

    public void setOnBuyClickListener(ProductRVAdapter.OnBuyClickListener onBuyClickListener) {
        mOnBuyClickListener = onBuyClickListener;
    }

}
