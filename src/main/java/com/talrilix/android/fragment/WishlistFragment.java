/*
 * Shows the logged-in customer's wishlist and lets them move checked items into the locally stored
 * cart or delete items. Loading takes two chained remote calls: the wishlist call returns wishlist
 * entries, and their SKUs become a filter for a catalog product call whose results become the
 * adapter rows. One ApiHelper serves every call, so callType is set just before each call and the
 * shared callback branches on it. listDelete carries the entries being removed from addToCart or
 * onDelete through to the delete success handler. The select-all checkbox and the per-row checks
 * are kept in step through onCheck and the isCheckFromCode flag.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.talrilix.android.BaseActivity;
import com.talrilix.android.R;
import com.talrilix.android.adapters.WishlistAdapter;
import com.talrilix.android.daos.ProductListDao;
import com.talrilix.android.daos.WishlistApiDao;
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

public class WishlistFragment extends Fragment implements View.OnClickListener, WishlistAdapter.OnWishlistAction {
    /**
     * Values for callType that tell the shared callback which request is in flight.
     */
    private static final int CALL_TYPE_LIST = 1;
    private static final int CALL_TYPE_PROD_LIST = 2;
    private static final int CALL_TYPE_DELETE = 3;

    private BaseActivity mActivity;
    private RecyclerView recyclerView;
    private WishlistAdapter mAdapter;
    /**
     * Rows shown by the adapter, which is built with this list, so each change here is followed by
     * a notify call on mAdapter.
     */
    private List<WishlistAdapter.Wishlist> mData = new ArrayList<>();
    private CheckBox checkboxAll;

    private ApiHelper apiHelper;
    private int callType;
    private MyProgressView progressView;

    /**
     * Wishlist entries keyed by their id as a string, filled from the wishlist response and looked
     * up by product id when rows are built.
     */
    private Map<String, WishlistApiDao.ProductDao> mapProductWishlist = new HashMap<>();
    private Button btnAddToCart;

    /**
     * Set just before the code changes checkboxAll itself, so its listener skips the bulk update
     * once and then resets the flag.
     */
    private boolean isCheckFromCode = false;

    public static WishlistFragment newInstance() {

        WishlistFragment fragment = new WishlistFragment();
        return fragment;
    }

    public WishlistFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mActivity is already set here because onAttach runs before onCreate.
        mActivity.setToolbarTitle("Wishlist");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_wishlist, container, false);

        progressView = (MyProgressView) rootView.findViewById(R.id.view_progress);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        checkboxAll = (CheckBox) rootView.findViewById(R.id.cb_all);
        btnAddToCart = (Button) rootView.findViewById(R.id.btn_add_cart);
        btnAddToCart.setOnClickListener(this);
        // Must exist before callListApi below, which uses it at once.
        apiHelper = new ApiHelper(getActivity(), onApiCallback);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new WishlistAdapter(mActivity, mData, this);
        recyclerView.setAdapter(mAdapter);

        callListApi();

        checkboxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user tap on select-all copies its state to every row, then onCheck updates the
                // Add to Cart button.
                if(!isCheckFromCode) {
                    for(int i=0; i<mData.size(); i++) {
                        mData.get(i).setChecked(isChecked);
                    }
                    mAdapter.notifyDataSetChanged();
                    onCheck();
                }
                else {
                    isCheckFromCode = false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (apiHelper != null) {
            // Cancels pending requests so no callback touches this fragment's views after it is
            // destroyed.
            apiHelper.cancel();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseActivity) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_cart:
                addToCart();
                break;
        }
    }

    private void addToCart() {
        // Clears entries from any earlier batch so that only the items moved now are deleted from
        // the wishlist.
        listDelete.clear();

        for (int i = 0; i < mData.size(); i++) {
            WishlistAdapter.Wishlist item = mData.get(i);
            // Rows that are unchecked or have a quantity of zero or less are skipped and stay in
            // the wishlist.
            if (item.isChecked() && item.getQty() > 0) {
                List<ProductCartDao> listProductInCart = ProductCartDao.find(ProductCartDao.class, "product_id = ?",
                        item.getProduct().getProduct_id().toString());

                ProductCartDao productCartDao;
                // Reuses the stored cart record for this product if one exists, so the quantity is
                // added to it rather than duplicated.
                if (listProductInCart.size() > 0) {
                    productCartDao = listProductInCart.get(0);
                } else {
                    productCartDao = new ProductCartDao();
                }
                productCartDao.setName(item.getProduct().getName());
                int maxqty = mData.get(i).getProduct().getValidStockQty();
                // An in-stock product with a valid stock quantity of 0 gets a cap of 30; for
                // example, stock 0 and in stock gives 30, while stock 5 gives 5.
                if(mData.get(i).getProduct().isIs_in_stock() && maxqty == 0) {
                    maxqty = 30;
                }
                productCartDao.setMaxQty(maxqty);
                productCartDao.setImageUrl(item.getProduct().getImage());
                // Adds to the quantity already in the cart; for example, 2 in the cart plus a row
                // quantity of 1 stores 3.
                productCartDao.setQuantity(productCartDao.getQuantity() + item.getQty());
                productCartDao.setPrice(item.getProduct().getPrice());
                productCartDao.setProductId(item.getProduct().getProduct_id());
                productCartDao.setSku(item.getProduct().getSku());
                productCartDao.setParentSku(item.getWishlistProduct().getParent().getSku());
                productCartDao.setParentId(item.getWishlistProduct().getParent().getId());
                productCartDao.setParentName(item.getWishlistProduct().getParent().getName());

                productCartDao.save();
                listDelete.add(item.getWishlistProduct());
            }
        }

        // The delete request and the confirmation are only made when at least one item was moved.
        if(listDelete.size() > 0) {
            callDeleteApi(listDelete);

            Crouton.makeText(mActivity, "Wishlist telah ditambahkan ke troli", Style.CONFIRM, R.id.layout_notif).show();
        }

    }

    private void callListApi() {
        // callType must be set before apiHelper.call, because onPreCall reads it to choose the
        // progress UI.
        callType = CALL_TYPE_LIST;
        apiHelper.call(new MageXmlRpc[]{
                new MageXmlRpc("customapi_wishlists.lists", new Object[]{Utils.getLoggedInId(mActivity)})
        });
    }

    /**
     * Catalog filter built from the wishlist response, matching sku in the wishlist SKUs and
     * status equal to 1; the retry button reuses it.
     */
    private HashMap mapFilter;
    private void callProductListApi() {
        callType = CALL_TYPE_PROD_LIST;
        apiHelper.call(new MageXmlRpc[]{
                new MageXmlRpc("catalog_product.list", new Object[]{mapFilter, Utils.getStoreCode(mActivity), "", 1000, 1})
        });
    }

    private ProgressDialog dialog;
    private void callDeleteApi(List<WishlistApiDao.ProductDao> listProduct) {
        callType = CALL_TYPE_DELETE;

        // Sends one delete call per entry, all batched into a single apiHelper.call.
        MageXmlRpc[] arrCall = new MageXmlRpc[listProduct.size()];
        for(int i=0; i<listProduct.size(); i++) {
            arrCall[i] = new MageXmlRpc("customapi_wishlists.delete", new Object[]{listProduct.get(i).getWishlist_id()});
        }
        apiHelper.call(arrCall);
    }

    private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {

            // Both loading calls use the inline progress view, whose retry button repeats the call
            // that failed.
            if (callType == CALL_TYPE_LIST) {
                progressView.setRetryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callListApi();
                    }
                });
                progressView.startProgress();
            } else if (callType == CALL_TYPE_PROD_LIST) {
                progressView.setRetryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callProductListApi();
                    }
                });
                progressView.startProgress();
            } else if(callType == CALL_TYPE_DELETE) {
                // Deletes show a modal dialog instead, kept in a field so the success and error
                // handlers can dismiss it.
                dialog = ProgressDialog.show(mActivity, null, "Sedang memproses");
            }

        }

        @Override
        public void onSuccess(Object[] result) {
            if (callType == CALL_TYPE_LIST) {
                WishlistApiDao res = WishlistApiDao.parseFromObj(result[0], WishlistApiDao.class);
                // A fault stops the chain and shows the message with retry; otherwise each entry
                // is recorded in the map and its SKU collected for the catalog filter.
                if (res.getFaultMessage() == null) {
                    String skus[] = new String[res.getProducts().size()];

                    mapFilter = new HashMap();
                    HashMap where = new HashMap();

                    for (int i = 0; i < res.getProducts().size(); i++) {
                        mapProductWishlist.put("" + res.getProducts().get(i).getId(), res.getProducts().get(i));
                        skus[i] = res.getProducts().get(i).getSku();
                    }
                    where.put("in", skus);
                    mapFilter.put("sku", where);

                    where = new HashMap();
                    where.put("=", 1);
                    mapFilter.put("status", where);

                    // The product list only loads after the wishlist call succeeds, since
                    // mapFilter depends on its SKUs.
                    callProductListApi();
                } else {
                    progressView.stopAndError(res.getFaultMessage(), true);
                }
            }
            else if(callType == CALL_TYPE_PROD_LIST) {
                // Rebuilds all rows, each starting unchecked with quantity 1 and paired with its
                // wishlist entry through mapProductWishlist.
                mData.clear();

                List<ProductListDao> productList = Utils.parseListFromObj(result[0], new TypeToken<List<ProductListDao>>(){});
                for(int i=0; i<productList.size(); i++) {
                    ProductListDao item = productList.get(i);
                    WishlistAdapter.Wishlist wishlist =
                            new WishlistAdapter.Wishlist(item, mapProductWishlist.get(item.getProduct_id()), false, 1);

                    mData.add(wishlist);
                }

                mAdapter.notifyDataSetChanged();
                progressView.stopAndGone();
            }
            else if(callType == CALL_TYPE_DELETE) {
                dialog.cancel();

                // Only the first result is checked, and a HashMap there is taken as a fault whose
                // message is shown in a toast.
                if(result[0] instanceof HashMap) {
                    HashMap<String, Object> mapFault = (HashMap<String, Object>) result[0];
                    Toast.makeText(mActivity, mapFault.get("faultMessage").toString(), Toast.LENGTH_LONG).show();
                }
                else {
                    // On success, rows whose product id equals a deleted entry's id are removed
                    // and the adapter is told each position.
                    for (int i = 0; i < listDelete.size(); i++) {
                        for (int j = 0; j < mData.size(); j++) {
                            if (mData.get(j).getProduct().getProduct_id().equals(listDelete.get(i).getId())) {
                                mData.remove(j);
                                mAdapter.notifyItemRemoved(j);

                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onError(String errorMessage) {
            // A failed load shows the error with retry; a failed delete only dismisses the dialog
            // and leaves the rows as they are.
            if (callType == CALL_TYPE_LIST || callType == CALL_TYPE_PROD_LIST) {
                progressView.stopAndError(errorMessage, true);
            }
            else if(callType == CALL_TYPE_DELETE) {
                dialog.cancel();
            }
        }
    };

    @Override
    public void onCheck() {
        boolean isCheckedFound = false;
        boolean isNotCheckedFound = false;

        // Records whether any row is checked and whether any is unchecked; with no rows both stay
        // false.
        for(int i=0; i<mData.size(); i++) {
            boolean isChecked = mData.get(i).isChecked();
            if(isChecked) {
                isCheckedFound = true;
            }
            else {
                isNotCheckedFound = true;
            }
        }

        // Add to Cart is enabled only when at least one row is checked.
        btnAddToCart.setEnabled(isCheckedFound);

        // When every row is checked, select-all is turned on, and when any row is unchecked it is
        // turned off. The flag is set first so the listener does not push that change back to the
        // rows.
        if(isCheckedFound && !isNotCheckedFound && !checkboxAll.isChecked()) {
            isCheckFromCode = true;
            checkboxAll.setChecked(true);
        }
        else if(isNotCheckedFound && checkboxAll.isChecked()) {
            isCheckFromCode = true;
            checkboxAll.setChecked(false);
        }
    }


    /**
     * Entries sent to the delete API, which the delete success handler uses to find the rows to
     * remove.
     */
    private List<WishlistApiDao.ProductDao> listDelete = new ArrayList<>();
    @Override
    public void onDelete(WishlistApiDao.ProductDao productDao) {
        // A single-row delete reuses listDelete so that the success handler removes only this row.
        listDelete.clear();
        listDelete.add(productDao);

        callDeleteApi(listDelete);
    }
}
