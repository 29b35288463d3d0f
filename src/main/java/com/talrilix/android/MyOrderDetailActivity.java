/*
 * Shows one past order's shipping address, payment method, price lines and items, and lets the
 * user copy those items into the local cart. The activity passes the order from its launch intent
 * to a fragment. The fragment chains three remote calls through one ApiHelper: order info, then
 * cart totals by the order's quote id, then one image lookup per item. Each of the first two
 * success branches starts the next call. One callType field tells the shared callback which
 * response it is handling, so the calls must run one after another. The item rows are redrawn
 * after every stage, so images appear once they are fetched.
 */
package com.talrilix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.talrilix.android.daos.OrderInfoApiDao;
import com.talrilix.android.daos.OrderListDao;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.List;

public class MyOrderDetailActivity extends BaseActivity{

    /**
     * Key under which the serialized order travels from the intent extras into the fragment
     * arguments.
     */
    private final static String EXTRA_ORDER = "order";

    /**
     * The fragment reads this order back with getSerializable, so the object must be Serializable.
     */
    public static void startThisActivity(Activity ctx, OrderListDao orderListDao){
        Intent intent = new Intent(ctx, MyOrderDetailActivity.class);
        intent.putExtra(EXTRA_ORDER, orderListDao);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame_nosearch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Pesanan Saya");
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding again would stack a second copy.
        if (savedInstanceState == null) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            // The whole extras bundle becomes the fragment arguments, so the fragment's onCreate
            // can find EXTRA_ORDER there.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment).commit();
        }
    }

    public static class PlaceholderFragment extends Fragment implements
            View.OnClickListener {

        /**
         * Values for callType, which only need to differ; the calls run in the order INFO, TOTAL,
         * IMAGES, not in numeric order.
         */
        private final static int CALL_TYPE_INFO = 1;
        private final static int CALL_TYPE_IMAGES = 2;
        private final static int CALL_TYPE_TOTAL = 3;

        private MyProgressView myProgressView;

        TextView
                tvShippingName, tvShippingEmail, tvShippingStreet, tvShippingCity, tvShippingPhone,
                tvPaymentMethod, tvOrderId, tvTotal;
        ViewGroup layoutProducts, layoutTotal;

        private BaseActivity mActivity;
        private OrderListDao orderData;
        private ApiHelper apiHelper;
        /**
         * Set just before each apiHelper.call and read by onApiCallback, so starting a new call
         * changes how any later response is interpreted.
         */
        private int callType;

        /**
         * Filled by the info call; the totals, images and reorder steps all read items and totals
         * from it.
         */
        private OrderInfoApiDao orderInfoDao;

        public PlaceholderFragment() {
        }

        /**
         * One callback serves all three calls and branches on callType.
         */
        private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
            @Override
            public void onPreCall() {
                // Only the info call shows progress, and its retry restarts the whole chain;
                // totals and images load without a spinner.
                if(callType == CALL_TYPE_INFO){
                    myProgressView.startProgress();
                    myProgressView.setRetryClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callOrderInfoApi();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Object[] result) {
                if(callType == CALL_TYPE_INFO){
                    myProgressView.stopAndGone();

                    // result[0] is the order record, since the info request holds a single call.
                    orderInfoDao = OrderInfoApiDao.parseFromObj(result[0], OrderInfoApiDao.class);
                    tvShippingName.setText(orderInfoDao.getShipping_address().getFirstname()+" "+orderInfoDao.getShipping_address().getLastname());
                    tvShippingStreet.setText(orderInfoDao.getShipping_address().getStreet());
                    tvShippingEmail.setText(orderInfoDao.getCustomer_email());
                    tvShippingCity.setText(orderInfoDao.getShipping_address().getCity()+", "+orderInfoDao.getShipping_address().getRegion());
                    tvShippingPhone.setText(orderInfoDao.getShipping_address().getTelephone());
                    tvOrderId.setText("#"+orderInfoDao.getIncrement_id());
                    tvPaymentMethod.setText(orderInfoDao.getPayment().getMethod());

                    // The totals call starts first, then the rows are drawn at once without
                    // images. callType is already TOTAL when initProducts runs.
                    callOrderTotalApi(orderInfoDao.getQuote_id());
                    initProducts(orderInfoDao.getItems());

                } else if(callType == CALL_TYPE_TOTAL){
                    // The big total label uses the grand total from the order info, because the
                    // "Grand Total" row in the totals response is filtered out below.
                    tvTotal.setText("Rp "+Utils.getFormattedNumber(orderInfoDao.getGrand_total()));

                    LayoutInflater inflater = LayoutInflater.from(mActivity);
                    // result[0] is an array of total rows, each a map with "title" and "amount".
                    Object[] objs = (Object[]) result[0];
                    // Old rows are cleared so a repeated totals response does not duplicate lines.
                    layoutTotal.removeAllViews();
                    for(int i = 0; i<objs.length; i++){
                        HashMap<String, Object> map = (HashMap<String, Object>)objs[i];

                        // Skip the grand total line and zero-amount gift card / stored credit lines
                        if(map.get("amount")!=null
                                && !map.get("title").toString().equals("Grand Total")
                                && (!map.get("title").toString().equals("Gift Cards")
                                    || Double.parseDouble(map.get("amount").toString())!=0)
                                && (!map.get("title").toString().equals("Kredit Tersimpan")
                                    || Double.parseDouble(map.get("amount").toString())!=0)
                                ) {

                            // Example: a "Subtotal" row with amount 150000 is shown; a "Gift
                            // Cards" row with amount 0 is dropped; a "Gift Cards" row with -20000
                            // is shown; any row with a null amount is dropped.
                            View v = inflater.inflate(R.layout.view_total_detail, layoutTotal, false);

                            TextView tvLabel = (TextView) v.findViewById(R.id.tv_price_label);
                            TextView tvAmount = (TextView) v.findViewById(R.id.tv_price_amount);

                            tvLabel.setText(map.get("title").toString());
                            tvAmount.setText("Rp " + Utils.getFormattedNumber(map.get("amount").toString()));

                            layoutTotal.addView(v);
                        }
                    }

                    // The images call follows, and the rows are redrawn meanwhile.
                    callOrderImagesApi(orderInfoDao.getItems());
                    initProducts(orderInfoDao.getItems());

                } else if(callType == CALL_TYPE_IMAGES){
                    for(int i = 0; i<orderInfoDao.getItems().size(); i++){
                        OrderInfoApiDao.OrderItemDao item = orderInfoDao.getItems().get(i);
                        // result[i] belongs to item i, because callOrderImagesApi builds one call
                        // per item in list order; only the first image map of each result is used.
                        Object[] images = (Object[]) result[i];
                        if(images.length>0) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, String> mapImage = (HashMap<String, String>) images[0];
                            // The thumbnail is preferred and the full image is the fallback. An
                            // item with no images keeps whatever image it already had.
                            if(mapImage.get("thumbnail")!=null){
                                item.setImage(mapImage.get("thumbnail"));
                            } else{
                                item.setImage(mapImage.get("image"));
                            }
                        }
                    }
                    initProducts(orderInfoDao.getItems());
                }

            }

            @Override
            public void onError(String errorMessage) {
                // Errors from the totals and images calls leave the screen as it is; only the info
                // call shows an error with retry.
                if(callType == CALL_TYPE_INFO){
                    myProgressView.stopAndError(errorMessage, true);
                }
            }

        };

        /**
         * For each ordered item, this takes the stored cart row with the same product id, or a new
         * one. It adds the ordered quantity to what is already there and saves the row. Example:
         * the cart holds 2 of a product and the order had 3.0 of it, so the cart ends with 5.
         */
        private void addToCart(){
            for(int i = 0; i<orderInfoDao.getItems().size(); i++){
                OrderInfoApiDao.OrderItemDao item = orderInfoDao.getItems().get(i);

                List<ProductCartDao> listProductInCart = ProductCartDao.find(ProductCartDao.class,
                        "product_id = ?", ""+item.getProduct_id());

                ProductCartDao productCartDao;
                if(listProductInCart.size()>0){
                    productCartDao = listProductInCart.get(0);

                } else{
                    productCartDao = new ProductCartDao();
                }

                productCartDao.setName(item.getName());
                productCartDao.setImageUrl(item.getImage());
                // The sum is cast to int, so a fraction is dropped: 2 + 1.5 gives 3.
                productCartDao.setQuantity((int) (productCartDao.getQuantity() + item.getQty_ordered()));
                // A limit is set only when none is stored, i.e. for new rows; it becomes the new
                // quantity. An existing limit is kept.
                if(productCartDao.getMaxQty()==0) {
                    productCartDao.setMaxQty(productCartDao.getQuantity());
                }
                productCartDao.setPrice(item.getPrice());

                productCartDao.setProductId(""+item.getProduct_id());
                productCartDao.setSku(item.getSku());
                productCartDao.setParentSku(item.getParent().getSku());
                productCartDao.setParentId(item.getParent().getId());
                productCartDao.setParentName(item.getParent().getName());

                productCartDao.save();
            }

            Crouton.makeText(mActivity, "Produk telah ditambahkan ke troli", Style.CONFIRM, R.id.layout_notif).show();
        }

        /**
         * Rebuilds every product row from scratch, so it can be called again after each stage
         * without leaving stale rows.
         */
        private void initProducts(List<OrderInfoApiDao.OrderItemDao> items){
            LayoutInflater inflater = LayoutInflater.from(mActivity);

            layoutProducts.removeAllViews();
            AQuery aq = new AQuery(mActivity);
            for(int i = 0; i<items.size(); i++){

                OrderInfoApiDao.OrderItemDao item = items.get(i);

                View v = inflater.inflate(R.layout.row_cart, null, false);
                TextView tvName = (TextView) v.findViewById(R.id.tv_name);
                TextView tvQty = (TextView) v.findViewById(R.id.tv_qty);
                TextView tvPriceOne = (TextView) v.findViewById(R.id.tv_price_one);
                TextView tvPrice = (TextView) v.findViewById(R.id.tv_price);
                ImageView ivPhoto = (ImageView) v.findViewById(R.id.iv_photo);

                // A photo is requested only once an image URL is known, which happens after the
                // images call.
                if(item.getImage()!=null) {
                    aq.id(ivPhoto).image(item.getImage(), true, true, 150, 0);
                }
                tvName.setText(item.getName());
                // The quantity is shown truncated to a whole number.
                tvQty.setText(""+(int)item.getQty_ordered());
                tvPriceOne.setText("Rp "+ Utils.getFormattedNumber(item.getPrice()));
                tvPrice.setText("Rp "+ Utils.getFormattedNumber(item.getRow_total()));
                layoutProducts.addView(v);
            }

        }

        /**
         * Uses the increment id of the order passed in; this also serves as the retry entry point.
         */
        private void callOrderInfoApi() {
            callType = CALL_TYPE_INFO;
            apiHelper.call(new MageXmlRpc[]{
                    new MageXmlRpc("sales_order.info", new Object[]{ orderData.getIncrement_id() })
            });
        }

        /**
         * The quote id comes from the order info; the handler reads the response under
         * CALL_TYPE_TOTAL.
         */
        private void callOrderTotalApi(int quoteId){
            callType = CALL_TYPE_TOTAL;
            apiHelper.call(new MageXmlRpc[]{new MageXmlRpc("cart.totals", new Object[]{quoteId})});
        }

        private void callOrderImagesApi(List<OrderInfoApiDao.OrderItemDao> items){
            callType = CALL_TYPE_IMAGES;

            // Builds one request per item in list order and sends them as a single batch, which
            // the success handler reads back as result[i] for item i.
            MageXmlRpc[] arrCall = new MageXmlRpc[items.size()];
            for(int i = 0; i<items.size(); i++){
                arrCall[i] = new MageXmlRpc(
                        "customapi_images.lists", new Object[]{ items.get(i).getSku() });
            }

            apiHelper.call(arrCall);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The order set by the activity through setArguments.
            orderData = (OrderListDao) getArguments().getSerializable(EXTRA_ORDER);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my_order_detail,
                    container, false);

            myProgressView = (MyProgressView) rootView.findViewById(R.id.view_progress);
            tvShippingName = (TextView) rootView.findViewById(R.id.tv_shipping_name);
            tvShippingEmail = (TextView) rootView.findViewById(R.id.tv_shipping_email);
            tvShippingStreet = (TextView) rootView.findViewById(R.id.tv_shipping_street);
            tvShippingCity = (TextView) rootView.findViewById(R.id.tv_shipping_city);
            tvShippingPhone = (TextView) rootView.findViewById(R.id.tv_shipping_phone);
            tvPaymentMethod = (TextView) rootView.findViewById(R.id.tv_payment_method);
            tvOrderId = (TextView) rootView.findViewById(R.id.tv_order_id);
            tvTotal = (TextView) rootView.findViewById(R.id.tv_total);
            layoutProducts = (ViewGroup) rootView.findViewById(R.id.layout_products);
            layoutTotal = (ViewGroup) rootView.findViewById(R.id.layout_price);

            rootView.findViewById(R.id.btn_reorder).setOnClickListener(this);

            // The helper is rebuilt and the chain restarted each time the view is created.
            apiHelper = new ApiHelper(getActivity(), onApiCallback);
            callOrderInfoApi();

            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host must be a BaseActivity; mActivity is used for inflating rows, image loading
            // and the cart notice.
            mActivity = (BaseActivity) activity;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_reorder:
                    addToCart();
                    break;
            }
        }

    }
}
