/*
 * Shows one product's details, lets the user put it in the cart or wishlist, and shows its images
 * in a swipeable pager. The activity passes the product id, SKU and type from its intent extras to
 * PlaceholderFragment and puts a cart icon in the toolbar. The fragment first shows the ProductDao
 * row stored locally, then sends a batch of XML-RPC calls through ApiHelper. On success it merges
 * the reply into productData, saves it, sends analytics, refills the image and variant lists, and
 * redraws everything in initViewData. For configurable products, the cart and wishlist actions
 * first ask for a size in a dialog; other products use the SKU and the quantity spinner directly.
 */
package com.talrilix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.talrilix.android.daos.ProductAssociatedListDao;
import com.talrilix.android.daos.ProductInfoApiDao;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.models.ProductDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity untuk menampilkan produk tertentu di Product List
 *
 * @see com.androidquery.AQuery
 */
public class ProductDetailActivity extends BaseActivity {


    // parameter
    private static final String ARG_PRODUCT_ID = "product_id";
    /**
     * These keys must match the ones PlaceholderFragment reads from its arguments, because the
     * activity forwards its extras bundle to the fragment unchanged.
     */
    private static final String ARG_PRODUCT_SKU = "product_sku";
    private static final String ARG_PRODUCT_TYPE = "parent_type";

    /**
     * Callers must pass a type. The fragment compares it with "configurable" to decide between a
     * three-call and a four-call API batch, and to choose which cart and wishlist flow to use.
     */
    public static void startThisActivity(Context ctx, String prodId, String prodSku, String prodType) {
        Intent i = new Intent(ctx, ProductDetailActivity.class);
        i.putExtra(ARG_PRODUCT_ID, prodId);
        i.putExtra(ARG_PRODUCT_SKU, prodSku);
        i.putExtra(ARG_PRODUCT_TYPE, prodType);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        // initial setup dari toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Attach fragment detail produk dengan data dari parameter
        PlaceholderFragment fragment = new PlaceholderFragment();
        // The whole extras bundle becomes the fragment's arguments, so the three extras written by
        // startThisActivity reach the fragment under the same keys.
        Bundle b = getIntent().getExtras();
        fragment.setArguments(b);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product_detail, menu);

        // atur icon untuk keranjang
        MenuItem itemCart = menu.findItem(R.id.action_cart);
        // The menu resource supplies the cart item; only its icon is replaced here, with a black
        // font icon sized for the action bar.
        itemCart.setIcon(new IconDrawable(this, Iconify.IconValue.fa_shopping_cart)
                .colorRes(R.color.black)
                .actionBarSize());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cart item is handled here. Every other item, including the up arrow enabled in
        // onCreate, goes to the base class.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cart) {
            CartActivity.startThisActivity(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener {
        /**
         * This list and productImages are parallel: index i of each holds the full-size and small
         * URL of the same image from the images reply. Both are cleared and refilled together.
         */
        private List<String> productImagesFullRes = new ArrayList<String>();
        private List<String> productImages = new ArrayList<String>();
        private TextView tvTitle;
        private TextView tvPrice;
        private TextView tvOldPrice;
        private TextView tvBubble;
        private TextView tvBrand;
        private TextView tvRating;
        private RatingBar rbRating;
        private TextView tvDescription;
        private Button btnAddCart;
        private Button btnAddWishlist;
        private ViewPager vpPhoto;
        private ScreenSlidePagerAdapter mPagerAdapter;
        private CircleIndicator mCircleIndicator;
        private ViewGroup layoutOldPrice;
        private BaseActivity mActivity;
        private Spinner spQty;
        private String productId;
        private String productSku;
        private String productType;
        /**
         * productInCart holds the cart row for this product, if there is one. initialQty is the
         * quantity that row held when the screen was drawn or last saved. The quantity spinner's
         * listener enables the cart button only when the selected quantity differs from
         * initialQty.
         */
        private ProductCartDao productInCart = null;
        private int initialQty = 0;
        private TextView tvWeight;
        /**
         * Starts from the passed type. It becomes true if the server reports that a product passed
         * as "simple" is really configurable.
         */
        private boolean isConfigurable = false;
        private TextView tvSku;
        private TextView tvDimension;
        /**
         * The local copy of the product. It is filled from the database first and overwritten
         * field by field by each successful info reply, so the screen can show cached data before
         * the network answers.
         */
        private ProductDao productData;
        private MyProgressView myProgressView;
        private ApiHelper apiHelper;

        public PlaceholderFragment() {
        }

        /**
         * Binds every view, reads the arguments, loads the cached product, prepares the pager and
         * both API helpers, and then starts the info request. The actual drawing happens in
         * initViewData, which runs from onResume and again after each successful reply.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // inisialisasi UI
            View rootView = inflater.inflate(R.layout.fragment_product_detail, container, false);
            tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
            tvPrice = (TextView) rootView.findViewById(R.id.tv_price);
            tvOldPrice = (TextView) rootView.findViewById(R.id.tv_old_price);
            tvBubble = (TextView) rootView.findViewById(R.id.tv_bubble);
            tvBrand = (TextView) rootView.findViewById(R.id.tv_brand);
            tvRating = (TextView) rootView.findViewById(R.id.tv_rating);
            tvWeight = (TextView) rootView.findViewById(R.id.tv_weight);
            tvDimension = (TextView) rootView.findViewById(R.id.tv_dimension);
            tvSku = (TextView) rootView.findViewById(R.id.tv_sku);
            rbRating = (RatingBar) rootView.findViewById(R.id.rb_rating);
            layoutOldPrice = (ViewGroup) rootView.findViewById(R.id.layout_old_price);
            tvDescription = (TextView) rootView.findViewById(R.id.tv_description);
            btnAddCart = (Button) rootView.findViewById(R.id.btn_add_cart);
            btnAddWishlist = (Button) rootView.findViewById(R.id.btn_add_wishlist);
            vpPhoto = (ViewPager) rootView.findViewById(R.id.vp_photo);
            spQty = (Spinner) rootView.findViewById(R.id.sp_qty);
            myProgressView = (MyProgressView) rootView.findViewById(R.id.view_progress_comment);
            mCircleIndicator = (CircleIndicator) rootView.findViewById(R.id.indicator);

            rootView.findViewById(R.id.btn_add_review).setOnClickListener(this);
            rootView.findViewById(R.id.btn_brand).setOnClickListener(this);
            btnAddCart.setOnClickListener(this);
            btnAddWishlist.setOnClickListener(this);
            Iconify.addIcons(btnAddWishlist);

            // atur warna rating pakai warna orange
            LayerDrawable stars = (LayerDrawable) rbRating.getProgressDrawable();
            // Index 2 of the rating bar's layered drawable is the progress layer, so only the
            // filled stars are tinted orange and the empty stars keep their color.
            stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.orange), PorterDuff.Mode.SRC_ATOP);


            // retrieve passed parameter
            productId = getArguments().getString(ARG_PRODUCT_ID);
            productSku = getArguments().getString(ARG_PRODUCT_SKU);
            productType = getArguments().getString(ARG_PRODUCT_TYPE);
            // The type is compared against the literal "configurable". Any other value, including
            // "simple", is treated as a product with its own stock and quantity spinner.
            isConfigurable = productType.equals("configurable");

            // cek produk di DB
            try {
                // If no row matches product_id, get(0) throws and an empty ProductDao is used
                // instead. initViewData then shows "..." as the toolbar title until the API reply
                // arrives.
                productData = ProductDao.find(ProductDao.class, "product_id = ?", "" + productId).get(0);
            } catch (Exception e) {
                productData = new ProductDao();
            }

            // inisialisasi photo slider
            mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
            vpPhoto.setAdapter(mPagerAdapter);
            productImages.clear();
            productImagesFullRes.clear();

            // inisialisasi API
            apiHelper = new ApiHelper(mActivity, apiCallback);
            apiWishlistHelper = new ApiHelper(mActivity, apiWishlistCallback);

            // langsung disable tombol keranjang retriving data
            if (productType != null && isConfigurable) {
                btnAddCart.setEnabled(false);
            }

            callApiInfo();
            return rootView;
        }


        @Override
        public void onResume() {
            super.onResume();
            // Redraws from whatever productData holds at this point, which on first show is the
            // cached row. The API callback later redraws with fresh data.
            initViewData();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (BaseActivity) activity;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pending calls from both helpers are cancelled when the fragment is destroyed.
            if (apiHelper != null) apiHelper.cancel();
            if (apiWishlistHelper != null) apiWishlistHelper.cancel();
        }

        /**
         * The order of calls in the batch matters: onSuccess reads result[0] as product info,
         * result[1] as the review summary, result[2] as the image list and, for configurable
         * products only, result[3] as the associated products.
         */
        private void callApiInfo() {
            if (productType.equals("configurable")) {
                apiHelper.call(new MageXmlRpc[]{
                        new MageXmlRpc("catalog_product.info", new Object[]{productId, Utils.getStoreId(mActivity)}),
                        new MageXmlRpc("customapi_reviews.info", new Object[]{productSku}),
                        new MageXmlRpc("customapi_images.lists", new Object[]{productSku}),
                        new MageXmlRpc("catalog_product_link.list",new Object[]{"associated", productSku}) //KHUSUS untuk product concfigurable
                });
            } else {
                // This batch has no fourth call, so onSuccess reads result[3] only while
                // isConfigurable is true.
                apiHelper.call(new MageXmlRpc[]{
                        new MageXmlRpc("catalog_product.info", new Object[]{productId, Utils.getStoreId(mActivity)}),
                        new MageXmlRpc("customapi_reviews.info", new Object[]{productSku}),
                        new MageXmlRpc("customapi_images.lists", new Object[]{productSku}),
                });
            }
        }

        /**
         * Holds the size variants of a configurable product. It is refilled on each configurable
         * reply and is the backing list for the size dialog, whose spinner positions map directly
         * to its indexes.
         */
        private List<ProductAssociatedListDao> prodAssList = new ArrayList<>();
        /**
         * Set only when the size dialog is confirmed. addToCart uses it to target the variant's
         * cart row and to copy the variant's id, name and SKU.
         */
        private ProductAssociatedListDao selectedOption = null;

        private ApiHelper apiWishlistHelper;
        /**
         * The wishlist button stays disabled from the moment the call starts until it either
         * succeeds or fails, so the same item isn't requested twice in a row.
         */
        private ApiHelper.OnApiCallback apiWishlistCallback = new ApiHelper.OnApiCallback() {

            @Override
            public void onPreCall() {
                btnAddWishlist.setEnabled(false);
            }

            @Override
            public void onSuccess(Object[] result) {
                btnAddWishlist.setEnabled(true);
                // Only an exact Boolean.TRUE in the first result counts as success. Any other
                // value, including null, shows the failure notice.
                if (Boolean.TRUE.equals(result[0])) {
                    Crouton.makeText(mActivity, productData.getName() + " berhasil ditambahkan ke wishlist", Style.CONFIRM, R.id.layout_notif).show();
                } else {
                    Crouton.makeText(mActivity, productData.getName() + " gagal ditambahkan ke wishlist", Style.ALERT, R.id.layout_notif).show();
                }
            }

            @Override
            public void onError(String errMsg) {
                btnAddWishlist.setEnabled(true);
                Toast.makeText(mActivity, errMsg, Toast.LENGTH_LONG).show();
            }
        };

        private ApiHelper.OnApiCallback apiCallback = new ApiHelper.OnApiCallback() {

            @Override
            public void onPreCall() {
            }

            @Override
            public void onSuccess(Object[] result) {
                // result[0] is the reply to catalog_product.info, the first call in both batches.
                ProductInfoApiDao item = ProductInfoApiDao.parseFromObj(result[0], ProductInfoApiDao.class);

                // If the product was passed as simple but the server says it is configurable, the
                // type is switched and the batch is sent again, this time with the
                // associated-product call. The rest of this reply is ignored, and the second reply
                // does the drawing.
                if (productType.equals("simple") && item.getType().equals("configurable")) {
                    productType = "configurable";
                    isConfigurable = true;
                    callApiInfo();
                } else {
                    if (item.getName() != null) {
                        productData.setName(item.getName());
                    }
                    if (item.getDescription() != null) {
                        productData.setDescription(item.getDescription());
                    }

                    // mulai microkontainer utk isi productData.
                    double price = 0, oldPrice = 0;
                    try {

                        price = item.getSpecial_price();
                        oldPrice = item.getPrice();
                    } catch (Exception e) {
                        try {
                            price = item.getPrice();
                        } catch (Exception e1) {
                            price = 0;
                        }
                    }
                    productData.setProductId(item.getProduct_id());
                    productData.setSku(item.getSku());
                    productData.setPrice(price);
                    productData.setDescription(item.getDescription() != null ? item.getDescription() : productData.getDescription());

                    productData.setManufacturerName(item.getManufacturer_name());
                    productData.setManufacturerId(item.getManufacturer_id());
                    productData.setSpecialFromDate(item.getSpecial_from_date());
                    productData.setSpecialToDate(item.getSpecial_to_date());
                    productData.setWeight(item.getWeight());
                    productData.setAct_dimension_depth(item.getAct_dimension_depth());
                    productData.setAct_dimension_height(item.getAct_dimension_height());
                    productData.setAct_dimension_width(item.getAct_dimension_width());
                    // Stock and maximum sale quantity are truncated to int, so a reply of 12.0 is
                    // stored as 12.
                    productData.setStock_qty((int) item.getStock_qty());
                    productData.setInStock(item.isIs_in_stock());
                    productData.setType(item.getType());
                    productData.setMax_sale_qty((int) item.getMax_sale_qty());

                    // cek apakah produk punya harga lama, hanya simpan jika > 0 agar tidak mereset data lamanya
                    if (oldPrice > 0) {
                        productData.setOldPrice(oldPrice);
                    }
                    // Saving the merged data means the next visit can show this product from the
                    // database lookup in onCreateView before the network answers.
                    productData.save();

                    // BEGIN: Analytics
                    ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);

                    // The category is the first entry of the product's categories turned into a
                    // string, or an empty string when the list is empty. The position is always 1.
                    Product product = new Product()
                            .setId(item.getProduct_id())
                            .setName(item.getName())
                            .setCategory(item.getCategories().isEmpty() ? "" : "" + item.getCategories().get(0))
                            .setBrand(item.getManufacturer_name())
                            .setPosition(1);

                    // hit product detail
                    HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                            .addProduct(product)
                            .setProductAction(productAction);

                    // The tracker comes from the application object, so the host activity's
                    // application must be a GITSApp.
                    Tracker t = ((GITSApp) mActivity.getApplication()).getTracker();
                    t.setScreenName("product");
                    t.send(builder.build());

                    // Mixpanel
                    try {
                        JSONObject props = new JSONObject();
                        props.put("Product ID", item.getProduct_id());
                        props.put("Product SKU", item.getSku());
                        props.put("Product Name", item.getName());
                        GITSApp.mixpanel.track("View Product Detail", props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // END: Analytics

                    // result #2
                    if (result[1] instanceof HashMap) {
                        HashMap<String, Object> itemRating = (HashMap<String, Object>) result[1];
                        productData.setRating_summary(Integer.parseInt(itemRating.get("rating_summary").toString()));
                        productData.setReviews_count(Integer.parseInt(itemRating.get("reviews_count").toString()));
                    }

                    // clear list terlebih dahulu
                    productImages.clear();
                    productImagesFullRes.clear();
                    // result[2] is an array of maps, each giving a "small_image" and an "image"
                    // URL. Adding both from the same map keeps the two lists index-aligned.
                    for (int i = 0, len = ((Object[]) result[2]).length; i < len; i++) {
                        HashMap<String, String> mapImage = (HashMap<String, String>) ((Object[]) result[2])[i];
                        productImages.add(mapImage.get("small_image"));
                        productImagesFullRes.add(mapImage.get("image"));
                    }


                    // result[3] exists only in the configurable batch, so the variant list is
                    // parsed only when that batch was sent.
                    if (isConfigurable) {
                        prodAssList.clear();
                        prodAssList.addAll(Utils.parseListFromObj(result[3], new TypeToken<List<ProductAssociatedListDao>>() {
                        }));
                    }

                    initViewData();
                }
            }

            @Override
            public void onError(String errMsg) {
                Toast.makeText(mActivity, errMsg, Toast.LENGTH_LONG).show();
            }
        };

        /**
         * The wishlist entry is created for the logged-in user's id, the given SKU and the current
         * store. Configurable products pass the SKU of the chosen variant, not the parent
         * product's.
         */
        private void callApiWishlist(String sku) {
            apiWishlistHelper.call(new MageXmlRpc[]{
                    new MageXmlRpc("customapi_wishlists.create", new Object[]{Utils.getLoggedInId(mActivity), sku, Utils.getStoreId(mActivity)}),
            });
        }

        /**
         * Draws every view from productData, the image lists and the cart table. The whole body is
         * in one try block, so any exception stops the remaining updates and is only printed.
         */
        private void initViewData() {
            try {
                if (productData.getName() == null) {
                    mActivity.setToolbarTitle("...");
                } else {
                    mActivity.setToolbarTitle(productData.getName());
                }
                // Stock and cart state are shown only for non-configurable products. A
                // configurable product's cart button is handled by the prodAssList check at the
                // end of this method.
                if (!isConfigurable) {
                    if (!productData.isInStock()) {
                        btnAddCart.setEnabled(false);
                        btnAddCart.setText("HABIS");
                    } else {
                        updateButtonText(true);
                    }
                }
                tvTitle.setText(productData.getName());
                if (productData.getDescription() != null) {
                    tvDescription.setText(Html.fromHtml(productData.getDescription()));
                }


                // The old price and discount bubble appear only when an old price was stored and
                // ProductDao reports the special price as valid. Otherwise both are hidden.
                if (productData.getOldPrice() > 0 && productData.isSpecialPriceValid()) {
                    layoutOldPrice.setVisibility(View.VISIBLE);
                    tvOldPrice.setText("Rp " + Utils.getFormattedNumber(productData.getOldPrice() + ""));
                    tvBubble.setVisibility(View.VISIBLE);
                    tvBubble.setText("DISC\n" + Utils.getDiscPercent(productData.getPrice(), productData.getOldPrice()) + "%");
                } else {
                    layoutOldPrice.setVisibility(View.GONE);
                    tvBubble.setVisibility(View.GONE);
                }

                tvPrice.setText("Rp " + Utils.getFormattedNumber(productData.getValidPrice() + ""));

                // Both branches refresh the pager. The circle indicator is attached only when
                // there is at least one image to show.
                if (productImages.size() == 0) {
                    mPagerAdapter.notifyDataSetChanged();
                } else {
                    mPagerAdapter.notifyDataSetChanged();
                    mCircleIndicator.setViewPager(vpPhoto);
                }

                // The spinner entries are the strings "0" up to the maximum quantity, so position
                // i always holds the value i. Choosing "0" for a product already in the cart
                // removes it in addToCart.
                CharSequence[] qtys;
                if (isConfigurable) {
                    // untuk produk configurable dibuat 1 saja (jika tersedia)
                    qtys = new CharSequence[]{"1"};
                } else {
                    // untuk produk simple
                    // Qty = 0 digunakan untuk delete
                    int maxQty = productData.getValidStockQty();
                    // With a valid stock of 5, the entries are 0 to 5. With a valid stock of 0 but
                    // flagged in stock, the limit is 30, giving 31 entries. When out of stock
                    // there is only "0".
                    if (maxQty == 0 && productData.isInStock()) {
                        maxQty = 30;
                    } else if (!productData.isInStock()) {
                        maxQty = 0;
                    }
                    qtys = new CharSequence[maxQty + 1];
                    for (int i = 0; i < qtys.length; i++) {
                        qtys[i] = "" + i;
                    }
                }
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_item, qtys);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spQty.setAdapter(adapter);
                // For a simple product, the spinner starts at the quantity already in the cart and
                // the button says "UPDATE TROLI". If the product isn't in the cart, the spinner
                // starts at 1 when the product is in stock and is disabled when it isn't.
                if (!isConfigurable) {
                    List<ProductCartDao> listProductInCart = ProductCartDao.find(ProductCartDao.class, "product_id = ?", "" + productId);
                    if (listProductInCart.size() > 0) {
                        productInCart = listProductInCart.get(0);
                        initialQty = productInCart.getQuantity();
                        // set selection qty.
                        if (initialQty >= spQty.getCount()) {
                            spQty.setSelection(spQty.getCount() - 1);
                        } else if (spQty.getCount() > initialQty) {
                            spQty.setSelection(initialQty);
                        }

                        updateButtonText(false);
                    } else {
                        if (!productData.isInStock()) {
                            spQty.setEnabled(false);
                        } else {
                            // Position 1 exists whenever the product is in stock, because the
                            // valid stock is either positive or replaced by 30, so the spinner has
                            // at least two entries.
                            spQty.setSelection(1);
                        }
                    }
                    // tombol hanya aktif jika qty berbeda dari qty di troli
                    spQty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            int qty = Integer.parseInt(spQty.getSelectedItem().toString());
                            btnAddCart.setEnabled(qty != initialQty);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                }
                Iconify.addIcons(btnAddCart);
                // rating_summary is treated as a percentage and scaled to five stars; for example,
                // 80 gives 4.0 stars.
                rbRating.setRating(productData.getRating_summary() / 100f * 5);
                if (productData.getReviews_count() > 0) {
                    tvRating.setText(productData.getReviews_count() + " {fa-user}");
                    Iconify.addIcons(tvRating);
                    tvRating.setVisibility(View.VISIBLE);
                } else {
                    tvRating.setVisibility(View.GONE);
                }
                // set additional info tab
                if (productData.getManufacturerName() != null) {
                    // The brand button text comes from the manufacturer name. onClick uses the
                    // same name, and the id when it is positive, to open the brand search.
                    tvBrand.setText("Browse " + productData.getManufacturerName().toUpperCase());
                }

                if (productData.getWeight() > 0) {
                    tvWeight.setText(productData.getWeight() + " g");
                }
                if (!TextUtils.isEmpty(productData.getSku())) {
                    tvSku.setText(productData.getSku());
                }
                // Dimensions are shown only when all three are positive, in the order width ×
                // height × depth.
                if ( productData.getAct_dimension_depth() > 0 &&  productData.getAct_dimension_width() > 0 &&  productData.getAct_dimension_height() > 0) {
                    tvDimension.setText( productData.getAct_dimension_width() + "cm x " +  productData.getAct_dimension_height() +"cm x " +
                            productData.getAct_dimension_depth() + "cm");
                }

                // This is the only place that re-enables a configurable product's cart button, and
                // it happens once the variant list has loaded.
                if (isConfigurable && prodAssList.size() > 0) {
                    btnAddCart.setEnabled(true);
                }



            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * isEmpty is true when the product is not in the cart. Configurable products always show
         * the "add" label, because each confirmation adds another unit of the chosen size rather
         * than setting a quantity.
         */
        private void updateButtonText(boolean isEmpty) {
            if (isEmpty || isConfigurable) {
                btnAddCart.setText("{fa-shopping_cart} TAMBAH KE TROLI");
            } else {
                btnAddCart.setText("{fa-shopping_cart} UPDATE TROLI");
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add_review:
                    ReviewActivity.startThisActivity(mActivity, this, productData.getSku());
                    break;
                case R.id.btn_brand:
                    // A positive manufacturer id opens the brand-specific search. Otherwise the
                    // manufacturer name is passed as both arguments of the plain search.
                    if (productData.getManufacturerId() > 0) {
                        SearchResultActivity.startThisActivityBrand(mActivity, productData.getManufacturerName(), productData.getManufacturerId());
                    } else {
                        SearchResultActivity.startThisActivity(mActivity, productData.getManufacturerName(), productData.getManufacturerName());
                    }
                    break;
                case R.id.btn_add_wishlist:

                    // Configurable products must pick a size first; the dialog then calls the
                    // wishlist or cart action with the chosen variant.
                    if (isConfigurable) {
                        showOptionDialog(true);
                    } else {
                        callApiWishlist(productData.getSku());
                    }

                    break;

                case R.id.btn_add_cart:
                    if (isConfigurable) {
                        showOptionDialog(false);
                    } else {
                        addToCart();
                    }

                    break;
            }
        }

        /**
         * Removes, adds or updates this product's cart row based on the spinner value, then
         * records that value as the new baseline quantity.
         */
        private void addToCart() {
            // "0" deletes every cart row with this product's id and returns the button to its
            // "add" label.
            if (spQty.getSelectedItem().toString().equals("0")) {
                ProductCartDao.deleteAll(ProductCartDao.class, "product_id = ?", "" + productData.getProductId());
                productInCart = null;
                updateButtonText(true);
                Crouton.makeText(mActivity, productData.getName() + " telah dihapus dari troli", Style.CONFIRM, R.id.layout_notif).show();
            } else {

                List<ProductCartDao> listProductInCart;
                if (!isConfigurable) {
                    // Simple products use their own id as the cart key. Configurable products use
                    // the chosen variant's id, so each size has its own row.
                    listProductInCart = ProductCartDao.find(ProductCartDao.class, "product_id = ?", "" + productData.getProductId());
                } else {
                    listProductInCart = ProductCartDao.find(ProductCartDao.class, "product_id = ?", "" + selectedOption.getId());
                }

                // cek produk di dalam productCart
                ProductCartDao productCartDao = (listProductInCart.size() > 0) ? listProductInCart.get(0) : null;
                String notif = "diubah";
                if (productCartDao == null) {
                    productCartDao = new ProductCartDao();
                    notif = "ditambahkan";
                }
                // The parent product's data is copied first. For a variant, its name, id and SKU
                // then overwrite those fields, so the row describes the chosen size.
                productCartDao.setFromProductDao(productData);
                if (selectedOption != null) {
                    // For a variant, the selected quantity is added to what the row already held.
                    // The configurable spinner only offers "1", so each confirmation adds one
                    // unit. Simple products replace the quantity instead.
                    productCartDao.setQuantity(productCartDao.getQuantity() + Integer.parseInt(spQty.getSelectedItem().toString()));

                    productCartDao.setName(selectedOption.getName());
                    productCartDao.setProductId(selectedOption.getId());
                    productCartDao.setSku(selectedOption.getSku());
                    // A variant with a valid stock of 0 that is flagged in stock gets a limit of
                    // 30, the same rule the quantity spinner uses for simple products.
                    int maxqty = selectedOption.getValidStockQty();
                    if (maxqty == 0 && selectedOption.isIs_in_stock()) {
                        maxqty = 30;
                    }
                    productCartDao.setMaxQty(maxqty);
                } else {
                    productCartDao.setQuantity(Integer.parseInt(spQty.getSelectedItem().toString()));
                }

                productCartDao.save();
                // The saved row is read back by its product id, so productInCart and the notice
                // both use the stored record.
                productInCart = ProductCartDao.find(ProductCartDao.class, "product_id = ?", "" + productCartDao.getProductId()).get(0);
                updateButtonText(false);
                Crouton.makeText(mActivity, productInCart.getName() + " telah " + notif + " ke troli", Style.CONFIRM, R.id.layout_notif).show();
            }
            // Making the current selection the new baseline means the spinner listener keeps the
            // button disabled until the user picks a different quantity.
            initialQty = Integer.parseInt(spQty.getSelectedItem().toString());

            // A configurable product's button stays enabled so more units or other sizes can be
            // added right away.
            if (!isConfigurable) {
                btnAddCart.setEnabled(false);
            }
            Iconify.addIcons(btnAddCart);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // After ReviewActivity reports success, the full batch is sent again so the rating and
            // review count are refreshed.
            if (requestCode == ReviewActivity.REQ_CODE && resultCode == Activity.RESULT_OK) {
                callApiInfo();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Builds a size picker from prodAssList. The spinner position selected on confirm indexes
         * back into the same list to set selectedOption before the wishlist or cart action runs.
         * Cancel does nothing.
         */
        private void showOptionDialog(final boolean isWishlist) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            View v = mActivity.getLayoutInflater().inflate(R.layout.dialog_option, null);

            final Spinner spOption = (Spinner) v.findViewById(R.id.sp_option);

            List<String> listOpt = new ArrayList<String>();
            for (int i = 0; i < prodAssList.size(); i++) {
                listOpt.add(prodAssList.get(i).getSize());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, listOpt);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spOption.setAdapter(adapter);

            String s = (isWishlist) ? "Tambah ke daftar" : "Tambah ke troli";

            builder.setView(v)
                    .setTitle("Pilih Ukuran")
                    .setPositiveButton(s, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            selectedOption = prodAssList.get(spOption.getSelectedItemPosition());
                            if (isWishlist) {
                                callApiWishlist(selectedOption.getSku());
                            } else {
                                addToCart();
                            }
                        }
                    })
                    .setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
            
        }

        /**
         * A simple pager adapter that represents one ScreenSlidePageFragment per product image.
         */
        private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

            public ScreenSlidePagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                // Each page gets its own small and full URL plus the shared title. Both URL lists
                // are serialized to JSON through Gson so that the page can open the full gallery
                // later.
                Fragment fragment = new ScreenSlidePageFragment();
                Bundle bundle = new Bundle();
                bundle.putString("urlSmall", productImages.get(position));
                if (productImagesFullRes.size() > 0) {
                    bundle.putString("urlFull", productImagesFullRes.get(position));
                }

                bundle.putString("title", productData.getName());
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("list", productImages);
                map.put("listFullRes", productImagesFullRes);
                bundle.putString("map", new Gson().toJson(map));
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE makes the pager discard and rebuild every page on
                // notifyDataSetChanged, so a refreshed image list replaces the old pages.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                // The page count follows the small-image list, which is the list getItem indexes
                // first.
                return productImages.size();
            }
        }


        /**
         * Shows one product image scaled to the screen width. A tap opens the full gallery with
         * the lists decoded from the page's arguments.
         */
        public static class ScreenSlidePageFragment extends Fragment {

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {

                ViewGroup rootView = (ViewGroup) inflater
                        .inflate(R.layout.fragment_photo, container, false);
                ImageView ivPhoto = (ImageView) rootView.findViewById(R.id.iv_photo);
                final String urlSmall = getArguments().getString("urlSmall");
                final String urlFull = getArguments().getString("urlFull");
                final String title = getArguments().getString("title");
                String json = getArguments().getString("map");
                // Gson decodes the JSON into a plain HashMap, so the two JSON arrays come back as
                // lists of strings under "list" and "listFullRes".
                HashMap map = new Gson().fromJson(json, HashMap.class);
                final List<String> productImages = (List<String>) map.get("list");
                final List<String> productImagesFullRes = (List<String>) map.get("listFullRes");

                DisplayMetrics displayMetrics;

                displayMetrics = getResources().getDisplayMetrics();

                // get data dari server.
                int width = displayMetrics.widthPixels;
                final String urlFinal;
                AQuery aq = new AQuery(container);
                // An empty or missing small URL falls back to the full-size URL.
                urlFinal = (TextUtils.isEmpty(urlSmall)) ? urlFull : urlSmall;
                // AQuery loads the image with both memory and file caching enabled, and targets
                // the screen width in pixels.
                aq.id(ivPhoto).image(urlFinal, true, true, width, 0);
                ivPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The gallery opens only when there is at least one full-size URL,
                        // starting at this page's full-size image.
                        if (productImagesFullRes.size() > 0) {
                            PhotoViewActivity.startThisActivity(getActivity(), productImagesFullRes, urlFull, productImages, title);
                        }

                    }
                });

                return rootView;
            }
        }
    }
}
