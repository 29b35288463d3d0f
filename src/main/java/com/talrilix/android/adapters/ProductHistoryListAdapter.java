/*
 * Lists product rows in a RecyclerView, each backed by a wrapper that holds a product, a history
 * record, a checked flag and a chosen quantity. Binding builds a quantity spinner from 1 up to a
 * stock limit, sets the checkbox from the wrapper, and makes a tap on the row toggle that
 * checkbox. Spinner and checkbox changes are written back into the wrapper, and every checkbox
 * change then calls OnAction.onCheck. The owner can then read the checked wrappers and their
 * quantities from the list it passed in. Out-of-stock rows show "Habis", have their quantity set
 * to 0 and are disabled.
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
import com.talrilix.android.daos.ProductHistoryDao;
import com.talrilix.android.daos.ProductListDao;
import com.talrilix.android.utils.Utils;

import java.util.List;

public class ProductHistoryListAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private AppCompatActivity mActivity;
	private List<ProductHistoryWrapper> mData;
	private OnAction mOnAction;

	public ProductHistoryListAdapter(AppCompatActivity activity,
			List<ProductHistoryWrapper> data, OnAction onChecked) {
		this.mActivity = activity;
		this.mData = data;
		this.mOnAction = onChecked;
	}

	/**
	 * The wrapper is the state shared between this adapter and its owner: binding reads isChecked
	 * and qty, and the listeners write them.
	 */
	public static class ProductHistoryWrapper {
		ProductListDao product;
		ProductHistoryDao productHistory;
		boolean isChecked;
		/**
		 * A 1-based count equal to spinner position + 1, or 0 for an out-of-stock row.
		 */
		int qty;

		public ProductHistoryWrapper(ProductListDao product,
				ProductHistoryDao productHistory, boolean isChecked, int qty) {
			this.product = product;
			this.productHistory = productHistory;
			this.isChecked = isChecked;
			this.qty = qty;
		}

		public ProductHistoryDao getProductHistory() {
			return productHistory;
		}

		public void setProductHistory(ProductHistoryDao productHistory) {
			this.productHistory = productHistory;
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

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public TextView mTvName, mTvPrice;
		public ImageView mImageView;
		public View mRootView;
		public Spinner mSpQty;
		public CheckBox mCb;

		public ViewHolder(View v) {
			super(v);
			mRootView = v;
			mTvName = (TextView) v.findViewById(R.id.tv_name);
			mTvPrice = (TextView) v.findViewById(R.id.tv_price);
			mImageView = (ImageView) v.findViewById(R.id.iv_photo);
			mSpQty = (Spinner) v.findViewById(R.id.sp_qty);
			mCb = (CheckBox) v.findViewById(R.id.checkbox);
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.row_product_history, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final ViewHolder vh = (ViewHolder) holder;

		final ProductHistoryWrapper itemRoot = mData.get(position);
		final ProductListDao item = itemRoot.getProduct();

		vh.mTvName.setText(item.getName());
		if(item.getPrice() > 0){
			vh.mTvPrice.setText("Rp " +Utils.getFormattedNumber(""+ item.getPrice()));
		} else {
			vh.mTvPrice.setText("Rp -");
		}
		
		AQuery aq = new AQuery(vh.mRootView);
		aq.id(vh.mImageView).image(item.getImage(), true, true, 200, 0);

		// For quantity
		double maxQty = item.getValidStockQty();
		if (item.isIs_in_stock() && maxQty == 0d) {
			// In stock without a known quantity: allow up to 30
			maxQty = 30;
		} else if (item.isIs_in_stock()) {
			// Get from qty
		} else {
			// Habis
			maxQty = 0;
		}

		CharSequence[] qtys;
		// The quantity limit is truncated to whole entries; for example, a stock of 3.0 gives
		// spinner items "1", "2" and "3".
		if (maxQty > 0) {
			qtys = new CharSequence[(int) maxQty];
			for (int i = 0; i < qtys.length; i++) {
				qtys[i] = "" + (i + 1);
			}
			vh.mCb.setEnabled(true);
			vh.mSpQty.setEnabled(true);
			vh.mRootView.setEnabled(true);
		} else {
			qtys = new CharSequence[] { "Habis" };
			// Disabling the checkbox, spinner and root view stops a row with no stock from being
			// checked or tapped.
			itemRoot.setQty(0);
			vh.mCb.setEnabled(false);
			vh.mSpQty.setEnabled(false);
			vh.mRootView.setEnabled(false);
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				mActivity, android.R.layout.simple_spinner_item, qtys);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vh.mSpQty.setAdapter(adapter);
		vh.mSpQty
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Setting an adapter or a selection can fire this listener; the guard
						// stops the single "Habis" item of a disabled spinner from overwriting qty
						// 0 with 1.
						if (vh.mSpQty.isEnabled()) {
							itemRoot.setQty(pos + 1);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// Restores the saved quantity, so qty 3 selects "3" at position 2.
		vh.mSpQty
				.setSelection(itemRoot.getQty() - 1);

		boolean isChecked = mData.get(position).isChecked;

		// Detach the listener of a recycled view so it does not update the previous item
		vh.mCb.setOnCheckedChangeListener(null);
		if (vh.mCb.isEnabled()) {
			vh.mCb.setChecked(isChecked);
		} else {
			// A disabled row always shows unchecked, but the wrapper's own isChecked flag is left
			// as it was.
			vh.mCb.setChecked(false);
		}

		vh.mCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Both a direct checkbox tap and a row tap, through toggle, reach this point, so
				// the owner is told about every change.
				check(itemRoot, isChecked);
			}
		});

		vh.mRootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A disabled row delivers no clicks, so out-of-stock rows cannot be toggled this
				// way.
				vh.mCb.toggle();
			}

		});
	}

	private void check(ProductHistoryWrapper item, boolean isChecked) {
		// The flag is written before the callback so that onCheck already sees the new value.
		item.isChecked = isChecked;
		mOnAction.onCheck();
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	public interface OnAction {
		void onCheck();
	}

}
