/*
 * Shows a product grid in a RecyclerView with one header slot at position 0, so product i sits at
 * adapter position i + 1 and the count is the list size plus one. The header is the view passed in
 * by the caller; when none is given, a blank View fills the slot. Each product row shows its
 * price, the old price with a discount bubble when a special price is valid, its image, and a buy
 * button. Configurable products send both the button and the row to product detail. For other
 * products the button is disabled when out of stock and otherwise calls OnBuyClickListener, while
 * a tap on the row always opens detail.
 */
package com.talrilix.android.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.joanzapata.android.iconify.Iconify;
import com.talrilix.android.ProductDetailActivity;
import com.talrilix.android.R;
import com.talrilix.android.fragment.HomeHeaderFragment;
import com.talrilix.android.models.ProductDao;
import com.talrilix.android.utils.Utils;

import java.util.List;

public class ProductRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType produces the two values TYPE_HEADER (0) and TYPE_ITEM (1), and
     * onCreateViewHolder builds a holder for each of them.
     */
    private static final int TYPE_HEADER = 0;

    public interface OnBuyClickListener {
        void onBuyClick(ProductDao product);
    }

    private static final int TYPE_ITEM = 1;
    private AppCompatActivity mActivity;
    private List<ProductDao> mProducts;
    private OnBuyClickListener mOnBuyClickListener;
    private View mVHeader;
    private int width;

    public ProductRVAdapter(AppCompatActivity activity, List<ProductDao> products, OnBuyClickListener onBuyClickListener, View vHeader) {
        this.mActivity = activity;
        this.mProducts = products;
        this.mOnBuyClickListener = onBuyClickListener;
        this.mVHeader = vHeader;

        // The screen width is read once here and passed on to the header holder.
        width = activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if(viewType == TYPE_ITEM){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_grid, parent, false);
            holder = new ViewHolder(v);
        } else if(viewType == TYPE_HEADER){

            if(mVHeader != null){
                // The given header view is used as is; the holder looks up the header fragment by
                // id through the activity's support FragmentManager.
                holder = new HomeViewHolder(mVHeader, mActivity.getSupportFragmentManager(), width);
            }else{
                // A plain View with no minimum height keeps position 0 filled, so the product
                // offset of one stays the same with or without a header.
                View v = new View(parent.getContext());
                v.setMinimumHeight(0);
                holder = new ViewHolder(v);
            }

        } else{
            // getItemViewType returns only the two known types, so this throws only when a caller
            // passes some other value.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    public boolean isHeader(int position) {
        return position == 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The blank fallback header is also a ViewHolder, so the isHeader check is what keeps
        // binding off its null child views.
        if (holder instanceof ProductRVAdapter.ViewHolder && !isHeader(position)) {
            ViewHolder vh = (ViewHolder) holder;

            // The position is shifted back by one for the header; position 1 binds product 0.
            final ProductDao item = mProducts.get(position - 1);

            vh.tvTitle.setText(item.getName());
            vh.tvPrice.setText("Rp " + Utils.getFormattedNumber("" + item.getValidPrice()));

            // The old price and discount bubble appear only when the old price is positive and the
            // special price is valid; every other row hides both, because holders are recycled.
            if(item.getOldPrice() > 0 && item.isSpecialPriceValid()){
                vh.layoutOldPrice.setVisibility(View.VISIBLE);
                vh.tvOldPrice.setText("Rp " + Utils.getFormattedNumber("" + item.getOldPrice()));
                vh.tvBubble.setVisibility(View.VISIBLE);
                // The discount percentage is worked out by Utils from the current and old prices
                // and shown as "DISC", a line break, the value and "%".
                String disc = Utils.getDiscPercent(item.getPrice(), item.getOldPrice());

                vh.tvBubble.setText("DISC\n"+disc+"%");
            } else {
                vh.layoutOldPrice.setVisibility(View.GONE);
                vh.tvBubble.setVisibility(View.GONE);
            }

             AQuery aq = new AQuery(vh.mRootView);
            aq.id(vh.ivPhoto).image(item.getImageUrl(), true, true, 200, 0);

            // The type is checked before stock, so a configurable product that is out of stock
            // still gets an enabled DETAIL button.
            if(item.getType().equals("configurable")){
                vh.btnBuy.setText("DETAIL");
                vh.btnBuy.setBackgroundResource(R.drawable.selector_btn_black);
                vh.btnBuy.setEnabled(true);
            } else if(!item.isInStock()){
                vh.btnBuy.setText("HABIS");
                vh.btnBuy.setBackgroundResource(R.drawable.selector_btn_grey);
                vh.btnBuy.setEnabled(false);
            } else {
                vh.btnBuy.setText("{fa-shopping_cart} BELI");
                vh.btnBuy.setBackgroundResource(R.drawable.selector_btn_black);
                vh.btnBuy.setEnabled(true);
                // Iconify replaces the "{fa-shopping_cart}" token with its glyph, and it must run
                // again after each setText.
                Iconify.addIcons(vh.btnBuy);
            }

            vh.btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The type is checked again at click time; a disabled out-of-stock button
                    // never gets here, and the buy callback is skipped when no listener was given.
                    if(item.getType().equals("configurable")){
                        ProductDetailActivity.startThisActivity(v.getContext(), item.getProductId(), item.getSku(), item.getType());
                    } else {
                        if(mOnBuyClickListener != null){
                            mOnBuyClickListener.onBuyClick(item);
                        }
                    }

                }
            });

            vh.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductDetailActivity.startThisActivity(v.getContext(), item.getProductId(), item.getSku(), item.getType());
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        // The extra one is the header, so the count is at least 1 even when there are no products.
        return mProducts.size() + 1;
    }

    public static class HomeViewHolder extends RecyclerView.ViewHolder{
        public HomeHeaderFragment mFragmentSlideshow;

        public HomeViewHolder(View v, FragmentManager fm, int width){
            super(v);

            try {
                // Any exception in the lookup is printed and mFragmentSlideshow stays null.
                mFragmentSlideshow = (HomeHeaderFragment) fm.findFragmentById(R.id.fragment_home_header);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle,tvPrice, tvOldPrice, tvBubble;
        public ViewGroup layoutOldPrice;
        public ImageView ivPhoto;
        public Button btnBuy;
        public View mRootView;

        public ViewHolder(View v) {
            super(v);

            mRootView = v;

            tvTitle = (TextView) v.findViewById(R.id.tv_title);
            tvPrice = (TextView) v.findViewById(R.id.tv_price);
            tvOldPrice = (TextView) v.findViewById(R.id.tv_old_price);
            tvBubble = (TextView) v.findViewById(R.id.tv_bubble);
            layoutOldPrice = (ViewGroup) v.findViewById(R.id.layout_old_price);
            ivPhoto = (ImageView) v.findViewById(R.id.iv_image);
            btnBuy = (Button) v.findViewById(R.id.btn_buy);
        }
    }
}
