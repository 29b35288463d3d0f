/*
 * Shows cart entries in a RecyclerView with name, unit price, line total and thumbnail, plus a
 * quantity spinner and a delete button that only act in edit mode. The entries live in the
 * caller's list, and each is a persisted record. A quantity change saves the record and refreshes
 * its row's total. A delete removes the record, drops it from the list and animates the row out.
 * Both paths then call OnCartItemChangedListener. setEditMode only stores the flag, so rows
 * reflect it only after they are bound again.
 */
package com.talrilix.android.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.talrilix.android.R;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.utils.Utils;

import java.util.List;

/**
 * One row per local cart entry. In edit mode a row's quantity can change (saved at once) and a row
 * can be deleted; leaving edit mode syncs the shop's quote.
 */
public class CartListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ProductCartDao> mData;
    private AppCompatActivity mActivity;
    private OnCartItemChangedListener mOnCartItemChangedListener;
    /**
     * Read at bind time to enable the spinner and to show or hide the delete button.
     */
    private boolean isEditMode = false;

    /**
     * Holds the row's views so binding needs no repeated lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvName;
        public TextView mTvPrice;
        public TextView mTvTotal;
        public View mBtnDelete;
        public View mRootView;
        public ImageView mImageView;
        public Spinner mSpQty;

        public ViewHolder(View v) {
            super(v);
            mRootView = v;
            mTvName = (TextView) v.findViewById(R.id.tv_name);
            mTvPrice = (TextView) v.findViewById(R.id.tv_price);
            mTvTotal = (TextView) v.findViewById(R.id.tv_total);
            mImageView = (ImageView) v.findViewById(R.id.iv_photo);
            mBtnDelete = v.findViewById(R.id.btn_delete);
            mSpQty = (Spinner) v.findViewById(R.id.sp_qty);
        }
    }

    public CartListAdapter(AppCompatActivity activity, List<ProductCartDao> data,
                           OnCartItemChangedListener onCartItemChangedListener) {
        mActivity = activity;
        mData = data;
        mOnCartItemChangedListener = onCartItemChangedListener;
    }

    /**
     * Rows already bound keep their old state until the adapter is notified and rebinds them.
     */
    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_cart_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
        // onCreateViewHolder only creates this ViewHolder type, so the cast holds.
        final ViewHolder vh = (ViewHolder) _holder;
        final ProductCartDao item = mData.get(position);

        vh.mTvName.setText(item.getName());
        vh.mTvPrice.setText("Rp " + Utils.getFormattedNumber(item.getValidPrice()));
        // Line total is valid price times quantity: 15000 with quantity 3 shows "Rp " followed by
        // the formatted 45000.
        updateTotal(vh, item);

        AQuery aq = new AQuery(vh.mRootView);
        aq.id(vh.mImageView).image(item.getImageUrl(), true, true, 200, 0);

        // Entries "1".."maxQty"; an item out of stock (maxQty 0) shows "Habis" and cannot change.
        // Quantities change in edit mode only, as deletes do.
        int maxQty = item.getMaxQty();
        CharSequence qtys[];
        if (maxQty > 0) {
            qtys = new CharSequence[maxQty];
            for (int i = 0; i < qtys.length; i++) {
                qtys[i] = (i + 1) + "";
            }
            vh.mSpQty.setEnabled(isEditMode);
        } else {
            qtys = new CharSequence[]{"Habis"};
            vh.mSpQty.setEnabled(false);
        }
        // Detach the recycled row's listener before restoring the selection.
        vh.mSpQty.setOnItemSelectedListener(null);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_item, qtys);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vh.mSpQty.setAdapter(adapter);
        // Restores the stored quantity as index quantity minus 1, clamped into the list. Quantity
        // 5 with maxQty 3 selects index 2 ("3"), and quantity 0 selects index 0. The stored
        // quantity itself is not changed here.
        vh.mSpQty.setSelection(Math.max(0, Math.min(item.getQuantity(), qtys.length) - 1));
        vh.mSpQty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Index pos means quantity pos + 1; the selection restored above changes nothing.
                if (vh.mSpQty.isEnabled() && pos < item.getMaxQty() && item.getQuantity() != pos + 1) {
                    // The pos < maxQty test also rejects index 0 of the lone "Habis" entry when
                    // maxQty is 0.
                    item.setQuantity(pos + 1);
                    // Persists through SugarRecord at once, so the stored cart follows the spinner
                    // without a separate save step.
                    item.save();
                    updateTotal(vh, item);
                    mOnCartItemChangedListener.onCartItemChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        vh.mBtnDelete.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        vh.mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, because earlier
                // deletes shift rows. NO_POSITION means the row is already being removed, so the
                // click is ignored.
                int pos = vh.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                item.delete();
                // The shared list shrinks before notifyItemRemoved so getItemCount already matches
                // the notified change.
                mData.remove(pos);
                notifyItemRemoved(pos);
                mOnCartItemChangedListener.onCartItemChanged();
            }
        });
    }

    /**
     * Called at bind and after each quantity change, so the total follows the spinner without a
     * full rebind.
     */
    private void updateTotal(ViewHolder vh, ProductCartDao item) {
        vh.mTvTotal.setText("Rp " + Utils.getFormattedNumber(item.getValidPrice() * item.getQuantity()));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Fires after every saved quantity change and every delete.
     */
    public interface OnCartItemChangedListener {
        void onCartItemChanged();
    }
}
