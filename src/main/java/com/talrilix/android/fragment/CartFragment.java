/*
 * Shows the locally stored cart, keeps it in step with the store's server cart, and gates the
 * checkout button until that sync finishes. Items are read from the local ProductCartDao table
 * into mProductCartDaoList, which the adapter and subtotal both read. Sync runs as a chain of
 * ApiHelper calls: create a cart if no "cart_id" is saved, then fetch cart info with current
 * product data, then remove and re-add every line at the local quantity and price. The shared
 * callType field tells the single callback which step a result belongs to, so it must be set
 * before each call. A completed chain sets isSyncComplete, which lets the checkout button open
 * CheckoutActivity.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.talrilix.android.CheckoutActivity;
import com.talrilix.android.LoginActivity;
import com.talrilix.android.R;
import com.talrilix.android.adapters.CartListAdapter;
import com.talrilix.android.daos.ProductListDao;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.DividerItemDecoration;
import com.talrilix.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CartFragment extends Fragment implements View.OnClickListener, CartListAdapter.OnCartItemChangedListener {

    /**
     * Step markers for the sync chain; onSuccess reads callType to choose a branch, so each call
     * method sets it before calling apiHelper.
     */
    private final static int CALL_TYPE_CREATE_CART = 1;
    private final static int CALL_TYPE_CART_INFO = 2;
    private final static int CALL_TYPE_SYNC_CART = 3;

    private AppCompatActivity mActivity;
    private TextView mTvSubtotal;
    private CartListAdapter mAdapter;

    private List<ProductCartDao> mProductCartDaoList;

    private ApiHelper apiHelper;
    private int callType = 0;
    private int quoteId;
    /**
     * Becomes true only when the final sync step succeeds, and false again on any error; the
     * checkout button relies on it.
     */
    private boolean isSyncComplete = false;

    /**
     * One callback for all three steps, created once in onCreateView and shared by every call on
     * apiHelper.
     */
    private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
        private double creditAmount = 0;
        @Override
        public void onPreCall() {
            // Every step disables the button and shows the spinner, so checkout cannot be pressed
            // while a sync is in flight.
            initButtonCheckout("SINKRONISASI", true, false);
        }

        @Override
        public void onSuccess(Object[] result) {
            try {
                // result[0] is the new quote id; it is saved to "cart_id" so later resumes skip
                // creation, then the chain moves on to cart info.
                if (callType == CALL_TYPE_CREATE_CART) {
                    Utils.saveToPref(mActivity, "cart_id", result[0]);
                    quoteId = (Integer) result[0];
                    callCartInfoApi();

                } else if (callType == CALL_TYPE_CART_INFO) {
                    // result[0] is the cart.info map; each existing server line becomes one
                    // {product_id} entry so the whole server cart can be emptied before re-adding.
                    Object[] items = (Object[]) ((HashMap)result[0]).get("items");
                    Object[] arrProductsRemove = new Object[items.length ];
                    for (int i=0;i<items.length;i++) {
                        HashMap<String, Object> item = (HashMap<String, Object>) items[i];
                        HashMap<String, Object> productRemove = new HashMap<>();
                        productRemove.put("product_id", item.get("product_id"));
                        arrProductsRemove[i] = productRemove;
                    }

                    // result[1] is the catalog_product.list reply for the SKUs in the local cart,
                    // used to refresh and validate each local item.
                    List<ProductListDao> productListDao = Utils.parseListFromObj(result[1],
                            new TypeToken<List<ProductListDao>>(){});

                    // Each local item is matched by product id. Found and in stock: refresh it and
                    // cap the quantity. Found but out of stock: zero quantity and max. Not
                    // returned at all: delete the row.
                    for (ProductCartDao productCartDao : mProductCartDaoList) {
                        boolean isFound = false;
                        for (int i = 0; !isFound && i < productListDao.size(); i++) {
                            if (productListDao.get(i).getProduct_id().equals(productCartDao.getProductId())) {
                                if (productListDao.get(i).isIs_in_stock()) {
                                    productCartDao.updateFromProductListDao(productListDao.get(i));

                                    // The cap is the valid stock quantity, or 30 when that is
                                    // zero; only in the zero case is the cap written to the item.
                                    // Example: stock 5 and quantity 8 gives quantity 5; stock 0
                                    // and quantity 40 gives quantity 30.
                                    int maxQty = productListDao.get(i).getValidStockQty();
                                    if (productListDao.get(i).getValidStockQty() == 0) {
                                        maxQty = 30;
                                        productCartDao.setMaxQty(maxQty);
                                    }
                                    if (productCartDao.getQuantity() > maxQty) {
                                        productCartDao.setQuantity(maxQty);
                                    }

                                    productCartDao.save();
                                } else {
                                    // The row is kept at quantity 0 rather than deleted, so it
                                    // stays listed but is left out of the add step in
                                    // callSyncCartApi.
                                    productCartDao.setQuantity(0);
                                    productCartDao.setMaxQty(0);
                                    productCartDao.save();
                                }

                                isFound = true;
                            }
                        }
                        // The catalog query filters on status = 1, so a product missing from the
                        // reply is dropped from the local table.
                        if (!isFound) {
                            ProductCartDao.deleteAll(ProductCartDao.class, "id = " + productCartDao.getId());
                        }
                    }

                    // The list is reloaded from the database before sync, so callSyncCartApi sends
                    // the quantities just clamped above.
                    updateCartData();
                    callSyncCartApi(arrProductsRemove);

                } else if (callType == CALL_TYPE_SYNC_CART) {

                    // The last step has succeeded, so the button becomes CHECKOUT and a later tap
                    // opens checkout instead of syncing again.
                    isSyncComplete = true;
                    initButtonCheckout("CHECKOUT", false, true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String errorMessage) {
            // Any failed step stops the chain; the button is re-enabled as a "check products"
            // action that restarts the sync through onClick.
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
            isSyncComplete = false;
            initButtonCheckout("CEK PRODUK", false, true);
        }
    };
    private TextView tvBtnCheckout;
    private ProgressBar pbBtnCheckout;
    private View btnCheckout;

    /**
     * The button shows a spinner when isProgressVisible is true; these views only exist after
     * onCreateView.
     */
    private void initButtonCheckout(String txtButton, boolean isProgressVisible, boolean isButtonEnable) {
        if (isProgressVisible) {
            pbBtnCheckout.setVisibility(View.VISIBLE);
        } else {
            pbBtnCheckout.setVisibility(View.GONE);
        }
        btnCheckout.setEnabled(isButtonEnable);
        tvBtnCheckout.setText(txtButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onCreateOptionsMenu adds the EDIT/DONE item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cart, container, false);

        mTvSubtotal = (TextView) rootView.findViewById(R.id.tv_subtotal);
        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.list);
        tvBtnCheckout = (TextView) rootView.findViewById(R.id.tv_btn_checkout);
        pbBtnCheckout = (ProgressBar) rootView.findViewById(R.id.pb_btn_checkout);
        btnCheckout = rootView.findViewById(R.id.btn_checkout);
        btnCheckout.setOnClickListener(this);

        // A new empty list each time the view is built; the adapter keeps this same instance, so
        // later updates clear and refill it instead of replacing it.
        mProductCartDaoList = new ArrayList<>();

        mAdapter = new CartListAdapter(mActivity, mProductCartDaoList, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        listView.addItemDecoration(new DividerItemDecoration(mActivity, LinearLayoutManager.VERTICAL));
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(mAdapter);

        apiHelper = new ApiHelper(mActivity, onApiCallback);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCartData();
        callApi();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set before onCreateView, which uses it to build the adapter and ApiHelper.
        mActivity = (AppCompatActivity) activity;
    }

    /**
     * Reloads every ProductCartDao row from the local table, refreshes the list and recomputes the
     * subtotal.
     */
    public void updateCartData() {
        mProductCartDaoList.clear();
        mProductCartDaoList.addAll(ProductCartDao.listAll(ProductCartDao.class));
        mAdapter.notifyDataSetChanged();
        updateSubtotal();
    }

    /**
     * Sums valid price times quantity over every listed item; items at quantity 0 add nothing.
     * Example: 10000 x 2 plus 5000 x 1 shows "Rp " with 25000 formatted.
     */
    private void updateSubtotal() {
        double subtotal = 0;
        for (int i=0;i<mProductCartDaoList.size();i++) {
            subtotal += (mProductCartDaoList.get(i).getValidPrice() * mProductCartDaoList.get(i).getQuantity());
        }
        mTvSubtotal.setText("Rp "+Utils.getFormattedNumber(subtotal+""));
    }

    private boolean isInEditMode = false;

    /**
     * Runs again after supportInvalidateOptionsMenu, so the title follows isInEditMode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cart, menu);
        MenuItem menuItem = menu.findItem(R.id.action_edit);
        if (isInEditMode) {
            menuItem.setTitle("DONE");
        } else {
            menuItem.setTitle("EDIT");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            isInEditMode = !isInEditMode;
            mAdapter.setEditMode(isInEditMode);
            mAdapter.notifyDataSetChanged();
            // Rebuilds the menu so the item label switches between EDIT and DONE.
            mActivity.supportInvalidateOptionsMenu();
            // Checkout is hidden while editing; leaving edit mode re-syncs so the server cart
            // matches the edited quantities.
            if (isInEditMode) {
                btnCheckout.setVisibility(View.GONE);
            } else {
                btnCheckout.setVisibility(View.VISIBLE);
                callApi();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_checkout:
                // An empty cart ignores the tap; a signed-out user goes to login first.
                if (mProductCartDaoList.size() > 0) {
                    if (Utils.isLoggedIn(mActivity)) {

                        // Until a full sync has succeeded, a tap restarts the sync instead of
                        // opening checkout.
                        if (isSyncComplete) {

                            CheckoutActivity.startThisActivity(mActivity);

                        } else {
                            callApi();
                        }

                    } else {
                        LoginActivity.startThisActivity(mActivity);
                    }

                }
                break;
            default:
                break;
        }
    }

    private void callApi() {
        // Drops any in-flight call first, so a late result cannot run a branch for a callType that
        // has since changed.
        apiHelper.cancel();

        // A stored id of 0 is taken as no server cart yet, which starts the chain at cart
        // creation.
        quoteId = Utils.getPrefInt(mActivity, "cart_id");
        if (quoteId == 0) {
            callType = CALL_TYPE_CREATE_CART;
            apiHelper.call(new MageXmlRpc[]{new MageXmlRpc("cart.create", new Object[]{"id"})});
        } else {
            callCartInfoApi();
        }
    }

    private void callCartInfoApi() {
        callType = CALL_TYPE_CART_INFO;

        // Builds a filter of SKU in the local SKUs and status = 1; an empty cart sends an empty
        // SKU array.
        HashMap<String, Object> mapFilter = new HashMap<>();
        HashMap skuFilter = new HashMap<>();
        String skus[] = new String[mProductCartDaoList.size()];
        for (int i = 0; i < mProductCartDaoList.size(); i++) {
            ProductCartDao prod = mProductCartDaoList.get(i);
            skus[i] = prod.getSku();
        }
        skuFilter.put("in", skus);
        mapFilter.put("sku", skuFilter);

        HashMap statusFilter = new HashMap<>();
        statusFilter.put("=", 1);
        mapFilter.put("status", statusFilter);

        // Both calls go in one batch; onSuccess reads their replies as result[0] and result[1] in
        // this order.
        apiHelper.call(new MageXmlRpc[]{new MageXmlRpc("cart.info", new Object[]{quoteId}),
                new MageXmlRpc("catalog_product.list",
                        new Object[]{mapFilter, Utils.getStoreCode(mActivity), "", "100", 1})
        });
    }

    private void callSyncCartApi(Object[] arrProductRemove) {
        // Two lists are built from the same items: product id with quantity for adding, and SKU
        // with quantity and valid price for setting the price.
        List<Object> arrProductsAdd = new ArrayList<>();
        List<Object> arrProductsAddPrice = new ArrayList<>();
        for (int i = 0; i < mProductCartDaoList.size(); i++) {
            // Only items with a positive quantity are sent, so out-of-stock rows zeroed earlier
            // are left out of the server cart.
            if (mProductCartDaoList.get(i).getQuantity() > 0) {
                // set product
                HashMap<String, Object> product = new HashMap<>();
                product.put("product_id", mProductCartDaoList.get(i).getProductId());
                product.put("qty", mProductCartDaoList.get(i).getQuantity());
                arrProductsAdd.add(product);

                // set price
                HashMap<String, Object> productPrice = new HashMap<>();
                productPrice.put("sku", mProductCartDaoList.get(i).getSku());
                productPrice.put("qty", mProductCartDaoList.get(i).getQuantity());
                productPrice.put("price", mProductCartDaoList.get(i).getValidPrice());
                arrProductsAddPrice.add(productPrice);
            }
        }

        // Remove runs first with every product the server cart held, then add and set-price, so
        // the server cart ends up matching the local list.
        callType = CALL_TYPE_SYNC_CART;
        apiHelper.call(new MageXmlRpc[]{
                new MageXmlRpc("cart_product.remove",
                        new Object[]{quoteId, arrProductRemove}),
                new MageXmlRpc("cart_product.add",
                        new Object[]{quoteId, arrProductsAdd}),
                new MageXmlRpc("customapi_setprice.set",
                        new Object[]{quoteId, arrProductsAddPrice})
        });


    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops pending calls when the fragment leaves the foreground; onResume starts a new sync.
        if (apiHelper != null) {
            apiHelper.cancel();
        }
    }

    @Override
    public void onCartItemChanged() {
        // A quantity change in the adapter only recomputes the subtotal; the server is not updated
        // until the next sync.
        updateSubtotal();
    }
}
