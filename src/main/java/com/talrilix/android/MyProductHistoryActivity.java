/*
 * Shows the logged-in customer's product history as a checkable list and lets them add chosen rows
 * to the stored cart. The fragment first calls the history endpoint and builds a filter from the
 * reply: an SKU "in" list plus status "=" 1. It then calls the product list endpoint with that
 * filter. One callback serves both calls and branches on callType, which each call method sets
 * just before calling. Rows wrap a product with its history entry in the shared mData list that
 * backs the adapter, and the select-all box and per-row checks keep each other in sync through
 * onCheck and the isCheckFromCode flag.
 */
package com.talrilix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.gson.reflect.TypeToken;
import com.talrilix.android.adapters.ProductHistoryListAdapter;
import com.talrilix.android.daos.ProductHistoryDao;
import com.talrilix.android.daos.ProductListDao;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyProductHistoryActivity extends BaseActivity {

    /**
     * Opens the history screen from any activity; no extras are passed.
     */
    public static void startThisActivity(Activity ctx){
        Intent i=new Intent(ctx, MyProductHistoryActivity.class);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame_nosearch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Histori Produk");

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, and adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Holds the list, the select-all box and the add button, and drives the two-step load: history
     * first, then the product list.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener ,ProductHistoryListAdapter.OnAction {

        private BaseActivity mActivity;
        private MyProgressView myProgressView;
        private RecyclerView recyclerView;
        private ProductHistoryListAdapter mAdapter;
        private CheckBox checkboxAll;
        /**
         * Set right before code changes checkboxAll, so the listener that this change fires skips
         * its select-all loop and only clears the flag.
         */
        private boolean isCheckFromCode=false;
        /**
         * The adapter holds this list by reference, so it is cleared and refilled in place and
         * then shown by notifyDataSetChanged.
         */
        private List<ProductHistoryListAdapter.ProductHistoryWrapper> mData = new ArrayList<>();
        private Button btnAddToCart;

        /**
         * Built from the history reply and sent to catalog_product.list: "sku" maps to {"in":
         * skus} and "status" maps to {"=": 1}.
         */
        private HashMap mapFilter;

        private static final int CALL_TYPE_HISTORY =1;
        private static final int CALL_TYPE_LIST =2;
        /**
         * Names the request in flight; the shared callback reads it to pick its branch, so it must
         * be set before apiHelper.call.
         */
        private int callType;
        private ApiHelper apiHelper;

        /**
         * Serves both requests; a reply is handled as whichever call type was set last.
         */
        private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
            @Override
            public void onPreCall() {
                myProgressView.startProgress();
                // The retry button reruns the request that is starting now, so a failed
                // product-list call retries with the mapFilter already built instead of reloading
                // history.
                if (callType == CALL_TYPE_HISTORY) {
                    myProgressView.setRetryClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callHistoryListApi();
                        }
                    });
                }else if (callType == CALL_TYPE_LIST) {
                    myProgressView.setRetryClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callProductListApi();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Object[] results) {
                if (callType == CALL_TYPE_HISTORY) {
                    //LOAD DATA HISTORY
                    if (!(results[0] instanceof HashMap)) {
                        List<ProductHistoryDao> productList = Utils.parseListFromObj(results[0], new TypeToken<List<ProductHistoryDao>>() {});
                        String[] skus = new String[productList.size()];
                        mapFilter = new HashMap<>();
                        HashMap where = new HashMap<>();
                        // Indexes each history entry by its id as text and collects its SKU; e.g.
                        // entries with SKUs A and B give skus [A, B] and the filter {sku: {in: [A,
                        // B]}, status: {=: 1}}.
                        for (int i=0; i<productList.size(); i++) {
                            mapProductHistory.put(productList.get(i).getId()+"", productList.get(i));
                            skus[i] = productList.get(i).getSku();
                        }
                        where.put("in",skus);
                        mapFilter.put("sku", where);
                        where = new HashMap<>();
                        where.put("=",1);
                        mapFilter.put("status", where);
                        // Chains the second request from inside the first reply; callType switches
                        // to CALL_TYPE_LIST, so the next onSuccess takes the other branch.
                        callProductListApi();
                    } else {
                        HashMap<String, Object> mapFault = (HashMap) results[0];
                        myProgressView.stopAndError(mapFault.get("faultMessage").toString(), true);
                    }
                } else if (callType == CALL_TYPE_LIST) {
                    // Cleared first so that a reload replaces the rows instead of appending to
                    // them.
                    mData.clear();
                    List<ProductListDao> productList = Utils.parseListFromObj(results[0], new TypeToken<List<ProductListDao>>() {});
                    for (int i=0; i<productList.size(); i++) {
                        ProductListDao item = productList.get(i);
                        // Each row pairs the product with the history entry looked up by product
                        // id, starts unchecked and has quantity 1.
                        ProductHistoryListAdapter.ProductHistoryWrapper wrapper = new ProductHistoryListAdapter.ProductHistoryWrapper(item,
                                mapProductHistory.get(item.getProduct_id()), false, 1);
                        mData.add(wrapper);
                    }
                    mAdapter.notifyDataSetChanged();

                    myProgressView.stopAndGone();
                }
            }

            @Override
            public void onError(String errorMsg) {
                // Either call type shows the message in the progress view with retry enabled,
                // which reruns the failed call.
                if (callType == CALL_TYPE_HISTORY || callType == CALL_TYPE_LIST)
                    myProgressView.stopAndError(errorMsg, true);
            }
        };

        /**
         * History entries keyed by their id as text; filled by the history reply and read when
         * rows are built.
         */
        private Map<String, ProductHistoryDao> mapProductHistory = new HashMap<>();

        public PlaceholderFragment() {
        }

        /**
         * Requests the logged-in customer's product history; the reply goes to the history branch
         * of onSuccess.
         */
        private void callHistoryListApi(){
            callType=CALL_TYPE_HISTORY;
            apiHelper.call(new MageXmlRpc[]{new MageXmlRpc("customapi_history.product",new Object[]{
                    Utils.getLoggedInId(mActivity)
            })});
        }

        /**
         * Requests products that match mapFilter for the current store code; mapFilter must
         * already exist, which holds because onSuccess builds it before calling this.
         */
        private void callProductListApi(){
            callType=CALL_TYPE_LIST;
            apiHelper.call(new MageXmlRpc[]{new MageXmlRpc("catalog_product.list",new Object[]{
                    mapFilter, Utils.getStoreCode(mActivity), "", 1000, 1
            })});
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_wishlist, container, false);

            myProgressView = (MyProgressView) rootView.findViewById(R.id.view_progress);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            checkboxAll = (CheckBox) rootView.findViewById(R.id.cb_all);
            btnAddToCart = (Button) rootView.findViewById(R.id.btn_add_cart);
            btnAddToCart.setOnClickListener(this);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(layoutManager);
            // The adapter gets mData by reference and this fragment as its action listener.
            mAdapter = new ProductHistoryListAdapter(mActivity, mData, this);
            recyclerView.setAdapter(mAdapter);

            // Must exist before callHistoryListApi below, because every request goes through it.
            apiHelper = new ApiHelper(getActivity(), onApiCallback);

            // The load starts each time the view is created.
            callHistoryListApi();

            checkboxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // A user tap applies the new state to every row and refreshes; a change made
                    // by onCheck only resets the flag.
                    if (!isCheckFromCode){
                        for(int i=0; i<mData.size(); i++){
                            mData.get(i).setChecked(b);
                        }

                        mAdapter.notifyDataSetChanged();
                        // Every row now matches the box, so onCheck only updates the button here
                        // and leaves checkboxAll alone.
                        onCheck();
                    }else{
                        isCheckFromCode=false;
                    }
                }
            });
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Kept as the context for the list, the API calls and the notice; the cast requires
            // the host to be a BaseActivity.
            mActivity = (BaseActivity) activity;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_add_cart:
                    addToCart();
                    break;
            }
        }

        /**
         * For each checked row with quantity above zero, reuses the stored cart record with the
         * same product id or makes a new one, copies the product fields and saves it.
         */
        private void addToCart() {
            for(int i=0; i< mData.size(); i++) {
                ProductHistoryListAdapter.ProductHistoryWrapper item = mData.get(i);
                if(item.isChecked() && item.getQty() > 0) {
                    ProductCartDao productCartDao;
                    List<ProductCartDao> listProductInCart = ProductCartDao.find(ProductCartDao.class,
                            "product_id = ?", item.getProduct().getProduct_id().toString());
                    // With several stored records for one product id, only the first is updated.
                    if(listProductInCart.size() > 0){
                        productCartDao = listProductInCart.get(0);
                    } else {
                        productCartDao = new ProductCartDao();
                    }

                    productCartDao.setName(item.getProduct().getName());
                    int maxqty= mData.get(i).getProduct().getValidStockQty();
                    // An in-stock product whose valid stock is 0 gets a max of 30; e.g. stock 5
                    // gives 5, in stock with 0 gives 30, out of stock with 0 stays 0.
                    if(mData.get(i).getProduct().isIs_in_stock() && maxqty==0) maxqty=30;
                    productCartDao.setMaxQty(maxqty);
                    productCartDao.setImageUrl(item.getProduct().getImage());
                    // Adds to the stored quantity; e.g. a cart record holding 2 plus a row
                    // quantity of 3 gives 5.
                    productCartDao.setQuantity(productCartDao.getQuantity() + item.getQty());
                    productCartDao.setPrice(item.getProduct().getPrice());
                    productCartDao.setProductId(item.getProduct().getProduct_id());
                    productCartDao.setSku(item.getProduct().getSku());
                    // Parent SKU, id and name come from the row's history entry, not from the
                    // product.
                    productCartDao.setParentSku(item.getProductHistory().getParent().getSku());
                    productCartDao.setParentId(item.getProductHistory().getParent().getId());
                    productCartDao.setParentName(item.getProductHistory().getParent().getName());

                    productCartDao.save();
                }
            }

            // The notice is shown after the loop whether or not any row was saved.
            Crouton.makeText(mActivity, "Produk telah ditambahkan ke troli", Style.CONFIRM, R.id.layout_notif).show();
        }

        /**
         * Enables the add button only when at least one row is checked and keeps select-all in
         * step with the rows. With an empty list both flags stay false, so the button is disabled
         * and the box is left as it is.
         */
        public void onCheck() {
            boolean isCheckedFound=false;
            boolean isNotCheckedFound=false;
            for(int i=0; i< mData.size(); i++){
                boolean isChecked=mData.get(i).isChecked();
                if(isChecked) isCheckedFound=true;
                else isNotCheckedFound=true;
            }

            btnAddToCart.setEnabled(isCheckedFound);

            // E.g. rows [checked, checked] with the box unchecked set the box to checked; rows
            // [checked, unchecked] with the box checked clear it. The flag goes up first so the
            // listener does not push the box state back onto every row.
            if(isCheckedFound && !isNotCheckedFound && !checkboxAll.isChecked()){
                isCheckFromCode=true;
                checkboxAll.setChecked(true);
            }else if(isNotCheckedFound && checkboxAll.isChecked()){
                isCheckFromCode=true;
                checkboxAll.setChecked(false);
            }
        }
    }
}
