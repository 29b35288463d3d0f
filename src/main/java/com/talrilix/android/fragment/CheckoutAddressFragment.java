/*
 * Runs the first checkout step, where the signed-in customer picks a shipping address from their
 * saved addresses. The address list is fetched from the server into mAddressData, and the entry
 * marked as default shipping is pre-checked. A footer button opens NewAddressActivity, and a
 * successful result there fetches the list again. The Next button passes the checked address id to
 * the host activity as step 1, and the host must implement OnNextButtonClickListener.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.talrilix.android.CheckoutActivity;
import com.talrilix.android.NewAddressActivity;
import com.talrilix.android.R;
import com.talrilix.android.adapters.AddressListAdapter;
import com.talrilix.android.daos.AddressListDao;
import com.talrilix.android.listener.OnNextButtonClickListener;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import java.util.ArrayList;
import java.util.List;

public class CheckoutAddressFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView mListView;
    private AddressListAdapter mAdapter;
    private List<AddressListDao> mAddressData = new ArrayList<>();

    private ApiHelper apiHelper;

    private MyProgressView myProgressView;

    private CheckoutActivity mActivity;
    private OnNextButtonClickListener mOnNextButtonClickListener;

    /**
     * On success the list replaces mAddressData in place and the first default-shipping address is
     * checked; on failure the progress view shows the error and a retry that repeats the same
     * call.
     */
    private ApiHelper.OnApiCallback onAddressListApiCallback = new ApiHelper.OnApiCallback() {
        @Override public void onPreCall() { }
        @Override
        public void onSuccess(Object[] result) {
            myProgressView.stopAndGone();
            mListView.setVisibility(View.VISIBLE);

            mAddressData.clear();
            mAddressData.addAll(Utils.parseListFromObj(result[0],
                    new TypeToken<List<AddressListDao>>(){}));
            mAdapter.notifyDataSetChanged();

            // Adapter positions match mAddressData indexes here because the list has no header
            // views; the loop stops at the first default, so at most one row is pre-checked.
            for (int i=0; i<mAddressData.size(); i++) {
                AddressListDao item = mAdapter.getItem(i);
                if (item.isIs_default_shipping()) {
                    mListView.setItemChecked(i, true);
                    break;
                }
            }
        }

        @Override
        public void onError(String errorMessage) {
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
            myProgressView.stopAndError(errorMessage, true);
            myProgressView.setRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callAddressListApi();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_checkout_address, container, false);

        mListView = (ListView) rootView.findViewById(R.id.list);
        myProgressView = (MyProgressView) rootView.findViewById(R.id.view_progress_comment);
        rootView.findViewById(R.id.btn_next).setOnClickListener(this);

        // The add-address button sits in a list footer, so it scrolls with the addresses and is
        // routed through this fragment's onClick.
        View vFooter = LayoutInflater.from(mActivity)
                .inflate(R.layout.view_newaddress_footer, mListView, false);
        vFooter.findViewById(R.id.btn_add_address).setOnClickListener(this);
        mListView.addFooterView(vFooter);

        mListView.setOnItemClickListener(this);

        mAdapter = new AddressListAdapter(this, mAddressData, false, null);
        mListView.setAdapter(mAdapter);
        // The list stays hidden until the first successful load; the progress view covers it
        // meanwhile.
        mListView.setVisibility(View.GONE);

        // The fetch starts when the view is built, so it runs again whenever the view is
        // recreated, not on each resume.
        callAddressListApi();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and step are reset on every resume, since the host activity's state may change
        // while this step is off screen.
        mActivity.setTitle("Pilih Alamat Pengiriman");
        mActivity.setStep(1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cast straight to CheckoutActivity, so the fragment can only be hosted there; the
        // separate listener cast gives a clearer message if the interface is missing.
        mActivity = (CheckoutActivity) activity;
        try {
            mOnNextButtonClickListener = (OnNextButtonClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNextButtonClickListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the ApiHelper from the latest fetch is cancelled, since each fetch replaces the
        // field.
        if (apiHelper != null) {
            apiHelper.cancel();
        }
    }

    private void callAddressListApi() {
        // A new helper is made for each fetch, so a retry or a refresh after adding an address is
        // a separate call.
        apiHelper = new ApiHelper(mActivity, onAddressListApiCallback);
        apiHelper.call(new MageXmlRpc[]{new MageXmlRpc("customer_address.list",
                new Object[]{Utils.getLoggedInId(mActivity)})});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The checked position is read again at click time; 1 is this step's number for
                // the host.
                if (checkValid()) {
                    mOnNextButtonClickListener.onNextClick(1,
                            mAdapter.getItem(mListView.getCheckedItemPosition()).getCustomer_address_id());
                }
                break;
            case R.id.btn_add_address:
                NewAddressActivity.startThisActivity(this, null);
                break;
            default:
                break;
        }
    }

    /**
     * A checked position of -1 means no row is selected, and Next then does nothing.
     */
    private boolean checkValid() {
        boolean isValid = true;
        if (mListView.getCheckedItemPosition() == -1) {
            isValid = false;
        }
        return isValid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the new-address screen triggers a refetch; other request codes go
        // to the default handling.
        if (requestCode == NewAddressActivity.REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                callAddressListApi();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row checks it, replacing any default pre-selection made after loading.
        mListView.setItemChecked(position, true);
    }
}
