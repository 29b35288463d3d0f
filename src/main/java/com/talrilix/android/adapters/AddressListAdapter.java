/*
 * Feeds a ListView from a caller-supplied list of addresses, one row per AddressListDao, with the
 * address id as row id. getView reuses a recycled row when given one and rebinds every field.
 * Because a row can be reused in either mode, each branch sets the visibility of the buttons and
 * the check icon itself. Edit clicks open the address form from the fragment, and delete clicks
 * pass the address id to the OnDeleteClick callback. The check mark reads the ListView's checked
 * state and is drawn only in getView, so it changes only when the list redraws that row.
 */
package com.talrilix.android.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.IconTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrilix.android.NewAddressActivity;
import com.talrilix.android.R;
import com.talrilix.android.daos.AddressListDao;

import java.util.List;

/**
 * Address rows. Editable rows (address book) have edit and delete buttons; the others (checkout)
 * show whether the ListView has them checked.
 */
public class AddressListAdapter extends BaseAdapter {
	/**
	 * Lets the hosting screen decide what deleting means; the adapter only reports the id.
	 */
	public interface OnDeleteClick {
		public void onDeleteClick(int addressId);
	}

	private final Fragment mFragment;
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private List<AddressListDao> mData;
	private boolean isEditable;
	private OnDeleteClick mOnDeleteClick;

	public AddressListAdapter(Fragment fragment, List<AddressListDao> data, boolean isEditable,
			OnDeleteClick onDeleteClick) {
		mFragment = fragment;
		// getActivity returns null while the fragment is detached, so the adapter has to be built
		// while the fragment is attached.
		mContext = fragment.getActivity();
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
		this.isEditable = isEditable;
		mOnDeleteClick = onDeleteClick;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public AddressListDao getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The address id doubles as the row id, so the id handed to item clicks and checked-id
		// lookups is the address id.
		return getItem(position).getCustomer_address_id();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.row_address, parent, false);
		}

		TextView tvName = (TextView) v.findViewById(R.id.tv_name);
		TextView tvStreet = (TextView) v.findViewById(R.id.tv_street);
		TextView tvCity = (TextView) v.findViewById(R.id.tv_city);
		TextView tvPhone = (TextView) v.findViewById(R.id.tv_phone);
		View btnEdit = v.findViewById(R.id.btn_edit);
		View btnDelete = v.findViewById(R.id.btn_delete);
		IconTextView ivIconSelected = (IconTextView) v.findViewById(R.id.iv_ic_selected);

		// Final so the click listeners below capture this row's address; each bind installs new
		// listeners, replacing those left by the row's previous address.
		final AddressListDao item = getItem(position);
		tvName.setText(item.getFirstname() + " " + item.getLastname());
		tvStreet.setText(item.getStreet());
		tvCity.setText(item.getCity() + ", " + item.getRegion());
		tvPhone.setText(item.getTelephone());

		if (isEditable) {
			btnEdit.setVisibility(View.VISIBLE);
			btnDelete.setVisibility(View.VISIBLE);
			ivIconSelected.setVisibility(View.GONE);
			btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NewAddressActivity.startThisActivity(mFragment, item);
				}
			});
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mOnDeleteClick.onDeleteClick(item.getCustomer_address_id());
				}
			});
		} else {
			btnEdit.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			ivIconSelected.setVisibility(View.VISIBLE);
			// The parent is the ListView, whose checked position marks the chosen address.
			ListView lv = (ListView) parent;
			// isItemChecked reports a checked position only when the ListView has a choice mode
			// set; otherwise every row shows the empty circle.
			if (lv.isItemChecked(position)) {
				ivIconSelected.setText("{fa-circle}");
				ivIconSelected.setTextColor(mContext.getResources().getColor(R.color.orange));
			} else {
				ivIconSelected.setText("{fa-circle_o}");
				ivIconSelected.setTextColor(mContext.getResources().getColor(R.color.black));
			}
		}

		return v;
	}

}
