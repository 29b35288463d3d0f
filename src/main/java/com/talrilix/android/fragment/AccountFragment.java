/*
 * Account page with two buttons, each opening another screen through its startThisActivity. The
 * host must be a BaseActivity: onAttach casts to it, so any other activity throws a
 * ClassCastException. onCreateView then uses that reference to set the toolbar title. The fragment
 * handles clicks on both buttons itself and routes them by view id.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrilix.android.AddressBookActivity;
import com.talrilix.android.BaseActivity;
import com.talrilix.android.MyOrdersActivity;
import com.talrilix.android.R;

/**
 * The account page of MainActivity (type 3): my orders and the address book.
 */
public class AccountFragment extends Fragment implements View.OnClickListener {

    private BaseActivity mActivity;

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    /**
     * Android recreates fragments through an empty public constructor, so this one must stay.
     */
    public AccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mActivity is set in onAttach, which runs before onCreateView.
        mActivity.setToolbarTitle("Akun Saya");
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        rootView.findViewById(R.id.btn_my_orders).setOnClickListener(this);
        rootView.findViewById(R.id.btn_address_book).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseActivity) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_my_orders:
                MyOrdersActivity.startThisActivity(mActivity);
                break;
            case R.id.btn_address_book:
                AddressBookActivity.startThisActivity(mActivity);
                break;
            // Only the two buttons register this listener, so other ids never arrive here.
            default:
                break;
        }
    }
}
