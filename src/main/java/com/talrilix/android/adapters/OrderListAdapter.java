/*
 * Binds a list of orders to ListView rows, reusing recycled row views. Each row shows the
 * increment id after "#", the currency code with the formatted grand total, the status, and the
 * creation time reformatted from "yyyy-MM-dd HH:mm:ss" to "dd MMM yy". Row ids are the orders' own
 * ids, not positions.
 */
package com.talrilix.android.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrilix.android.R;
import com.talrilix.android.daos.OrderListDao;
import com.talrilix.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {
	public interface OnDeleteClick{
		public void onDeleteClick(int position);
	}
	
	private final Fragment mFragment;
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private List<OrderListDao> mData;

	public OrderListAdapter(Fragment fragment, List<OrderListDao> data) {
		mFragment = fragment;
		mContext = fragment.getActivity();
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public OrderListDao getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ListView sees each order's id, so an item id stays with its order when the list is
		// reordered.
		return getItem(position).getOrder_id();
	}

	/**
	 * These two formatters are created once per adapter and shared by every row bound through
	 * getView; the output month name follows the default locale.
	 */
	SimpleDateFormat sdfParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat sdfFormat = new SimpleDateFormat("dd MMM yy");

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled row is reused as is, and every field below is set again so no value from its
		// previous order remains.
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.row_order, parent, false);
		}

		TextView tvOrder = (TextView) v.findViewById(R.id.tv_order_id);
		TextView tvTotal = (TextView) v.findViewById(R.id.tv_total);
		TextView tvStatus = (TextView) v.findViewById(R.id.tv_status);
		TextView tvDate = (TextView) v.findViewById(R.id.tv_date);
		
		OrderListDao item = getItem(position);
		tvOrder.setText("#" + item.getIncrement_id());
		tvTotal.setText(item.getOrder_currency_code() + " " + Utils.getFormattedNumber(item.getGrand_total()));
		tvStatus.setText("Status " + item.getStatus());
		
		// A missing or malformed created_at is caught here, and tvDate is left empty.
		try {
			Date date = sdfParse.parse(item.getCreated_at());
			tvDate.setText(sdfFormat.format(date));
		} catch (Exception e) {
			e.printStackTrace();
			tvDate.setText("");
		}

		

		return v;
	}

}
