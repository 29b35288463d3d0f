/*
 * Binds wishlist entries to a RecyclerView, each row showing a product's name, price, image, a
 * quantity spinner and a selection checkbox. Each row's state lives in a Wishlist wrapper from the
 * caller's list, and the adapter changes it directly: spinner picks write qty, and checkbox
 * changes write isChecked and then call onCheck on the OnWishlistAction callback. The delete
 * button passes the row's wishlist product to onDelete. Rows with no quantity to offer are
 * disabled, show a single placeholder entry and have qty set to 0. The caller can read selections
 * and quantities back from the same Wishlist objects.
 */
package com.talrilix.android.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.talrilix.android.R;
import com.talrilix.android.daos.ProductListDao;
import com.talrilix.android.daos.WishlistApiDao;
import com.talrilix.android.utils.Utils;

import java.util.List;

public class WishlistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private List<Wishlist> mData;
  private AppCompatActivity mActivity;
  private String mTopCategory = "Semua Kategori";
  private OnWishlistAction mOnWishlistAction;

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  public static class ViewHolder extends RecyclerView.ViewHolder {
    public TextView mTvName;
    public TextView mTvPrice;
    public TextView mBtnDelete;
    public View mRootView;
    public ImageView mImageView;
    public CheckBox mCb;
    public Spinner mSpQty;

    public ViewHolder(View v) {
      super(v);
      mRootView = v;
      mTvName = (TextView) v.findViewById(R.id.tv_name);
      mTvPrice = (TextView) v.findViewById(R.id.tv_price);
      mImageView = (ImageView) v.findViewById(R.id.iv_photo);
      mBtnDelete = (TextView) v.findViewById(R.id.btn_delete);
      mSpQty = (Spinner) v.findViewById(R.id.sp_qty);
      mCb = (CheckBox) v.findViewById(R.id.checkbox);
    }
  }

  public WishlistAdapter(AppCompatActivity activity, List<Wishlist> data, OnWishlistAction onChecked) {
    mActivity = activity;
    mData = data;
    mOnWishlistAction = onChecked;
  }

  public void setTopCatName(String name) {
    mTopCategory = name;
  }

  // Create new views (invoked by the layout manager)
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.row_wishlist, parent, false);

    ViewHolder vh = new ViewHolder(v);
    return vh;
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
    final ViewHolder vh = (ViewHolder) _holder;

    //- get element from your dataset at this position
    final Wishlist itemRoot = mData.get(position);
    final ProductListDao item = itemRoot.getProduct();
    final WishlistApiDao.ProductDao itemWishlist = itemRoot.getWishlistProduct();

    vh.mTvName.setText(item.getName());
    if (item.getPrice() > 0)
      vh.mTvPrice.setText("Rp " + Utils.getFormattedNumber(item.getPrice() + ""));
    else
      vh.mTvPrice.setText("Rp -");

    AQuery aq = new AQuery(vh.mRootView);
    aq.id(vh.mImageView).image(item.getImage(), true, true, 200, 0);

    // The spinner's upper bound is worked out here. An in-stock item whose valid stock is 0 offers
    // 30, and an item not in stock offers 0. Otherwise the valid stock is used, e.g. 5 gives
    // entries "1" to "5". The later int cast drops any fraction, so 4.7 gives four entries.
    double maxQty = item.getValidStockQty();
    if (item.isIs_in_stock() && maxQty == 0)
      maxQty = 30;
    else if (!item.isIs_in_stock())
      maxQty = 0;

    CharSequence qtys[];
    // Entry i is labelled i + 1, so spinner position p always means quantity p + 1.
    if (maxQty > 0) {
      qtys = new CharSequence[(int) maxQty];
      for (int i=0; i<qtys.length; i++) {
        qtys[i] = (i + 1) + "";
      }

      vh.mCb.setEnabled(true);
      vh.mSpQty.setEnabled(true);
      vh.mRootView.setEnabled(true);
    } else {
      qtys = new CharSequence[] {"Habis"};
      // Setting qty to 0 makes sure an unavailable item carries no quantity in the shared data.
      itemRoot.setQty(0);

      vh.mCb.setEnabled(false);
      vh.mSpQty.setEnabled(false);
      vh.mRootView.setEnabled(false);
    }
    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_item, qtys);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    vh.mSpQty.setAdapter(adapter);
    // The isEnabled guard stops the spinner's own selection callback on a disabled row from
    // writing qty 1 over the 0 set above.
    vh.mSpQty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (vh.mSpQty.isEnabled())
          itemRoot.setQty(pos + 1);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    // Restores the stored quantity on a recycled row, e.g. qty 3 selects position 2, labelled "3".
    vh.mSpQty.setSelection(itemRoot.getQty() - 1);

    boolean isChecked = mData.get(position).isChecked;
    // Detach the recycled row's listener so it does not update the previously bound item
    vh.mCb.setOnCheckedChangeListener(null);
    // Disabled rows always display unchecked. Because the listener is detached, this does not
    // change the stored isChecked flag.
    if (vh.mCb.isEnabled())
      vh.mCb.setChecked(isChecked);
    else
      vh.mCb.setChecked(false);
    // The listener is attached only after the restored state is set, so just user changes and
    // row-tap toggles reach check.
    vh.mCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        check(itemRoot, isChecked);
      }
    });

    // Tapping the row toggles the checkbox, which fires the listener above. Disabled rows have
    // their root view disabled too.
    vh.mRootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        vh.mCb.toggle();
      }
    });

    vh.mBtnDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hands over the wishlist API product rather than the Wishlist entry. This adapter does
        // not remove the row itself.
        mOnWishlistAction.onDelete(itemWishlist);
      }
    });
  }

  /**
   * The flag is stored before onCheck is called, so the callback sees the updated selection.
   */
  private void check(Wishlist item, boolean isChecked) {
    item.isChecked = isChecked;

    mOnWishlistAction.onCheck();
  }

  // Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    return mData.size();
  }

  /**
   * Callbacks for row actions: onDelete receives the item to delete, and onCheck takes no
   * arguments after any selection change.
   */
  public interface OnWishlistAction {
    void onDelete(WishlistApiDao.ProductDao item);
    void onCheck();
  }

  /**
   * Mutable state for one row. The fields are package-private, and the adapter reads and writes
   * isChecked directly alongside the accessors.
   */
  public static class Wishlist {
    ProductListDao product;
    WishlistApiDao.ProductDao wishlistProduct;
    boolean isChecked;
    int qty;

    public Wishlist(ProductListDao product, WishlistApiDao.ProductDao wishlistProduct, boolean isChecked, int qty) {
      this.product = product;
      this.wishlistProduct = wishlistProduct;
      this.isChecked = isChecked;
      this.qty = qty;
    }

    public WishlistApiDao.ProductDao getWishlistProduct() {
      return wishlistProduct;
    }

    public void setWishlistProduct(WishlistApiDao.ProductDao wishlistProduct) {
      this.wishlistProduct = wishlistProduct;
    }

    public ProductListDao getProduct() {
      return product;
    }

    public void setProduct(ProductListDao product) {
      this.product = product;
    }

    public boolean isChecked() {
      return isChecked;
    }

    public void setChecked(boolean isChecked) {
      this.isChecked = isChecked;
    }

    public int getQty() {
      return qty;
    }

    public void setQty(int qty) {
      this.qty = qty;
    }
  }
}
