/*
 * Shows payment methods in a ListView from a list of maps, each read by its "title" and "code"
 * keys. The code selects the description text, and "installment" alone also shows the card image.
 * The selection marker comes from the parent ListView's checked positions: a filled orange circle
 * when checked, an empty black circle otherwise. The marker therefore changes only when the list
 * redraws its rows.
 */
package com.talrilix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrilix.android.R;

import java.util.HashMap;
import java.util.List;

public class PaymentListAdapter extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private List<Object> mData;

	public PaymentListAdapter(Context context, List<Object> data) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, Object> getItem(int position) {
		// Every element must be a HashMap; any other type fails with ClassCastException at this
		// cast.
		return (HashMap<String, Object>) mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.row_payment, parent, false);
		}

		TextView tvName = (TextView) v.findViewById(R.id.tv_name);
		TextView tvDesc = (TextView) v.findViewById(R.id.tv_desc);
		ImageView ivDesc = (ImageView) v.findViewById(R.id.iv_cc);
		IconTextView ivIconSelected = (IconTextView) v
				.findViewById(R.id.iv_ic_selected);

		HashMap<String, Object> item = getItem(position);

		// Both "title" and "code" must be present, because a missing key gives null and toString
		// then throws.
		tvName.setText(item.get("title").toString());
		// The card image is hidden and the description shown first because rows are recycled.
		// Only "installment" turns the image back on; an unknown code hides the description.
		ivDesc.setVisibility(View.GONE);
		tvDesc.setVisibility(View.VISIBLE);

		// Example: code "installmentbca" gets its own text but, unlike "installment", keeps the
		// card image hidden.
		if (item.get("code").toString().equals("banktransfer")) {
			tvDesc.setText(R.string.payment_desc_banktransfer);
		} else if (item.get("code").toString().equals("installment")) {
			tvDesc.setText(R.string.payment_desc_installment);
			ivDesc.setVisibility(View.VISIBLE);
		} else if (item.get("code").toString().equals("installmentbca")) {
			tvDesc.setText(R.string.payment_desc_installmentbca);
		} else if (item.get("code").toString().equals("cashondelivery")) {
			tvDesc.setText(R.string.payment_desc_cashondelivery);
		} else {
			tvDesc.setVisibility(View.GONE);
		}

		// The parent must be a ListView, since checked state is read from it for this position.
		ListView lv = (ListView) parent;
		
		if(lv.isItemChecked(position)){

			// IconTextView renders the "{fa-...}" token as an icon glyph instead of literal text.
			ivIconSelected.setText("{fa-circle}");
			ivIconSelected.setTextColor(mContext.getResources().getColor(R.color.orange));
		}
		else{
			ivIconSelected.setText("{fa-circle_o}");
			ivIconSelected.setTextColor(mContext.getResources().getColor(R.color.black));
		}

		return v;
	}

}
