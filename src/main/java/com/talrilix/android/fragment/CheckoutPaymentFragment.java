/*
 * Builds the checkout step where the shopper picks a payment method. When the view is created, one
 * batch attaches the logged-in customer to the cart, sets the chosen address as both shipping and
 * billing, sets the shipping method and removes any customer balance. When that succeeds, a second
 * batch fetches the payment methods and the store-credit balance. The list shows every method
 * except "emoney", and a footer with the balance is added only when the balance is positive. Next
 * passes the checked method and the credit checkbox state to the activity. callType tells the
 * shared callback which batch has finished.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talrilix.android.CheckoutActivity;
import com.talrilix.android.R;
import com.talrilix.android.adapters.PaymentListAdapter;
import com.talrilix.android.listener.OnNextButtonClickListener;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckoutPaymentFragment extends Fragment implements View.OnClickListener ,AdapterView.OnItemClickListener{


	private CheckoutActivity mActivity;
	/**
	 * Read from the "addressId" argument, which is 0 if missing, and used for both the shipping
	 * and billing address.
	 */
	private int addressId;
	private ListView mListView;
	private PaymentListAdapter mAdapter;
	/**
	 * Raw method maps from cart_payment.list. The list is cleared on each load before filtering.
	 */
	private List<Object> mPaymentList = new ArrayList<Object>();
	private OnNextButtonClickListener mOnNextButtonClickListener;
    private MyProgressView myProgressView;
    /**
     * Inflated once and attached only when the credit balance is positive. Its checkbox is still
     * read on Next when it is not attached.
     */
    private View vFooter;
    private int quoteId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_checkout_payment, container, false);

		mListView = (ListView)rootView.findViewById(R.id.list);
		myProgressView = (MyProgressView)rootView.findViewById(R.id.view_progress_comment);
		mListView.setVisibility(View.GONE);
		rootView.findViewById(R.id.btn_next).setOnClickListener(this);
		
		// Footer
		vFooter = LayoutInflater.from(mActivity).inflate(R.layout.view_payment_footer, mListView, false);
		vFooter.findViewById(R.id.btn_add_address).setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		
		addressId = getArguments().getInt("addressId");
		quoteId = Utils.getPrefInt(mActivity, "cart_id");
		
		apiHelper = new ApiHelper(mActivity, onApiCallback);
		callApi2();

		return rootView;

	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.setTitle("Pilih Pembayaran");
		mActivity.setStep(2);
	}

	private ApiHelper apiHelper;
	// Request in flight: 2 = customer/address setup, 3 = payment list and credit
	private int callType=0;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(apiHelper!=null)apiHelper.cancel();
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (CheckoutActivity) activity;

		try {
			mOnNextButtonClickListener = (OnNextButtonClickListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnNextButtonClickListener");
		}
    }

    private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
		// Kept in the callback and reset on every load, so a fault result becomes 0.
		private double creditAmount = 0;

		@Override
		public void onPreCall() {
			myProgressView.startProgress();
			myProgressView.setRetryClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry always restarts from the customer and address setup batch.
					callApi2();
				}
			});
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Object[] result) {
			if(callType==2){
				// The setup results are not read; success just moves on to loading the payment
				// list.
				callApi3();
			} else if(callType==3){
				Object[] paymentArr = (Object[])result[0];
				mPaymentList.clear();
				for(int i=0;i<paymentArr.length;i++){
					// Each entry's "code" is cast to String; entries whose code is "emoney" are
					// left out.
					String code = (String)((HashMap<String,Object>)paymentArr[i]).get("code");
					if(!code.equals("emoney"))mPaymentList.add(paymentArr[i]);
				}
				// A map in the balance slot is treated as no balance; any other value is cast to
				// Double.
				if(result[1] instanceof HashMap<?,?>){
					creditAmount = 0;
				}else creditAmount = (Double)result[1];
				if(creditAmount>0){
					TextView tvCredit = (TextView)vFooter.findViewById(R.id.tv_credit);
					tvCredit.setText("Saldo: Rp " +Utils.getFormattedNumber(creditAmount + ""));
					// The footer is removed before being added so that repeated loads never attach
					// it twice.
					mListView.removeFooterView(vFooter);
					mListView.addFooterView(vFooter);
				}
				mAdapter = new PaymentListAdapter(mActivity, mPaymentList);
				mListView.setAdapter(mAdapter);

				myProgressView.stopAndGone();
				mListView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onError(String errorMessage) {
			// An error mentioning "processing instructions" during setup is treated like success
			// and goes on to load the list.
			if(callType==2&&errorMessage.contains("processing instructions")){
				callApi3();
			}else myProgressView.stopAndError(errorMessage, true);
		}
	};

	/**
	 * Sends four calls in one batch, in this order: set the customer, set both addresses, set the
	 * fixed shipping method "courier_TIKI/JNE", and remove the customer balance.
	 */
	private void callApi2(){
		HashMap<String,Object> paramSet = new HashMap<String,Object>();
		paramSet.put("mode","customer");
		paramSet.put("customer_id",""+Utils.getLoggedInId(mActivity));

		HashMap<String,Object> paramAddressShipping = new HashMap<String,Object>();
		paramAddressShipping.put("mode","shipping");
		paramAddressShipping.put("address_id",addressId);
		paramAddressShipping.put("is_default_shipping",1);
		paramAddressShipping.put("is_default_billing",1);

		HashMap<String,Object> paramAddressBilling = new HashMap<String,Object>();
		paramAddressBilling.put("mode","billing");
		paramAddressBilling.put("address_id",addressId);

		callType=2;
		apiHelper.call(new MageXmlRpc[]{
				new MageXmlRpc("cart_customer.set", new Object[]{quoteId, paramSet}),
				new MageXmlRpc("cart_customer.addresses", new Object[]{quoteId, new Object[]{paramAddressShipping,paramAddressBilling}}),
				new MageXmlRpc("cart_shipping.method", new Object[]{quoteId, "courier_TIKI/JNE"}),
				new MageXmlRpc("enterprise_customerbalance_quote.removeAmount",new Object[] {quoteId})
		});
	}
	private void callApi3(){
		callType=3;
		// Loads the payment methods and the logged-in customer's store-credit balance. onSuccess
		// reads the results by position, methods first, then balance.
		apiHelper.call(new MageXmlRpc[]{
				new MageXmlRpc("cart_payment.list",new Object[]{quoteId}),
				new MageXmlRpc("storecredit.balance",new Object[]{Utils.getLoggedInId(mActivity),1})
		});
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_next:
				if(checkValid()){
					// Reached only when a row is checked, so the adapter has already been set by a
					// completed load.
					HashMap<String,Object> item = mAdapter.getItem(mListView.getCheckedItemPosition());
					CheckBox cbStoreCredit = (CheckBox)vFooter.findViewById(R.id.cb_credit);
					// Passes step 2, the chosen method's code and title, and whether the
					// store-credit box is checked.
					mOnNextButtonClickListener.onNextClick(2,item.get("code").toString(),item.get("title").toString(),cbStoreCredit.isChecked());
				}
				break;
		}

	}

	private boolean checkValid() {
		boolean isValid = true;

		// Before the list loads, or if no row has been tapped, no position is checked, so Next
		// does nothing.
		if(mListView.getCheckedItemPosition()==-1)isValid=false;
		
		return isValid;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping a row marks it as the checked position that Next later reads.
		mListView.setItemChecked(position, true);
	}
}
