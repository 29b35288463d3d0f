/*
 * Builds the last checkout step, where the shopper reviews the order before placing it. When the
 * view is created it sends the chosen payment method and either applies or removes the customer
 * balance on the quote. It then loads the cart info and totals to fill in the shipping address,
 * one row per item and the price breakdown. One ApiHelper and one callback serve every request,
 * and the callType field tells the callback which batch has finished, so it must be set before
 * each apiHelper.call. Applying a coupon sends a separate request; when it succeeds, the whole
 * chain runs again from the payment step. The billing details and grand total are also copied onto
 * fields of the hosting activity.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.talrilix.android.CheckoutActivity;
import com.talrilix.android.R;
import com.talrilix.android.listener.OnNextButtonClickListener;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckoutConfirmFragment extends Fragment implements View.OnClickListener {

	private CheckoutActivity mActivity;
	private OnNextButtonClickListener mOnNextButtonClickListener;
	TextView tvShippingName, tvShippingStreet, tvShippingEmail, tvShippingCity, tvShippingPhone, tvPaymentMethod;
	TextView tvTotal;
	ViewGroup layoutProducts, layoutTotal;
	/**
	 * Cart (quote) id, read from the "cart_id" preference in onCreateView and sent with every
	 * request.
	 */
	int quoteId;
	private MyProgressView myProgressView;
	/**
	 * Payment method code taken from the fragment arguments and sent as the "method" value in
	 * callApi1.
	 */
	private String paymentId;
	
	EditText inpCoupon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_checkout_confirm, container, false);
		tvShippingName = (TextView) rootView.findViewById(R.id.tv_shipping_name);
		tvShippingEmail = (TextView) rootView.findViewById(R.id.tv_shipping_email);
		tvShippingStreet = (TextView) rootView.findViewById(R.id.tv_shipping_street);
		tvShippingCity = (TextView) rootView.findViewById(R.id.tv_shipping_city);
		tvShippingPhone = (TextView) rootView.findViewById(R.id.tv_shipping_phone);
		tvPaymentMethod = (TextView) rootView.findViewById(R.id.tv_payment_method);
		tvTotal = (TextView) rootView.findViewById(R.id.tv_total);
		inpCoupon = (EditText) rootView.findViewById(R.id.inp_coupon);
		layoutProducts = (ViewGroup) rootView.findViewById(R.id.layout_products);
		layoutTotal = (ViewGroup)rootView.findViewById(R.id.layout_price);
		myProgressView = (MyProgressView) rootView.findViewById(R.id.view_progress);
		
		// Coupon
		inpCoupon = (EditText) rootView.findViewById(R.id.inp_coupon);
		rootView.findViewById(R.id.btn_coupon_apply).setOnClickListener(this);
		
		rootView.findViewById(R.id.btn_next).setOnClickListener(this);

		// The fragment must be created with an arguments bundle. A missing "isUseCredit" key reads
		// as false.
		paymentId = getArguments().getString("paymentId");
		isUseCredit = getArguments().getBoolean("isUseCredit");
		// mActivity is already set here because onAttach runs before onCreateView.
		quoteId = Utils.getPrefInt(mActivity, "cart_id");
		
		// The helper must exist before callApi1 runs. The request chain starts again each time the
		// view is recreated, for example when the fragment comes back from the back stack.
		apiHelper = new ApiHelper(mActivity, onApiCallback);
		callApi1();
		
		return rootView;
		
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.setTitle("Periksa Pesanan");
		mActivity.setStep(3);
	}

	private ApiHelper apiHelper;
	// Request in flight: 1 = set payment, 2 = cart info, 3 = coupon
	private int callType=0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (CheckoutActivity) activity;

		// Fails fast with a message naming the host activity if it cannot receive the Next click.
		try {
			mOnNextButtonClickListener = (OnNextButtonClickListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnNextButtonClickListener");
		}
    }

    /**
     * Sends one batch: first the payment method, then either set or remove the customer balance,
     * depending on isUseCredit. The results are not read; success moves on to callApi2.
     */
    private void callApi1(){
		HashMap<String,Object> paramPaymentMethod = new HashMap<String,Object>();
		paramPaymentMethod.put("method",paymentId);
		
		MageXmlRpc[] arrCall = new MageXmlRpc[2];
		arrCall[0] = new MageXmlRpc("cart_payment.method",new Object[] {quoteId,paramPaymentMethod});
		if(isUseCredit)
			arrCall[1] = new MageXmlRpc("enterprise_customerbalance_quote.setAmount",new Object[] {quoteId});
		else
			arrCall[1] = new MageXmlRpc("enterprise_customerbalance_quote.removeAmount",new Object[] {quoteId});

		// Set before the call so that onPreCall sees 1 and shows the inline progress view rather
		// than the dialog.
		callType = 1;
		apiHelper.call(arrCall);
	}
	private void callApi2(){
		// Reads the cart id from preferences again into a local variable that hides the quoteId
		// field.
		int quoteId = Utils.getPrefInt(mActivity, "cart_id");
		callType=2;
		apiHelper.call(new MageXmlRpc[]{
			new MageXmlRpc("cart.info",new Object[]{quoteId}),
			new MageXmlRpc("cart.totals",new Object[]{quoteId})
		});
		
	}
	
	private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
		// Created only for coupon requests (callType 3). Both coupon branches of onSuccess and
		// onError dismiss it.
		ProgressDialog progressDialog;
		@Override
		public void onPreCall() {
			if(callType!=3){
				myProgressView.startProgress();
				// Retry always restarts from callApi1, whichever request failed, so the payment
				// and balance calls are sent again.
				myProgressView.setRetryClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callApi1();
					}
				});
			}else{
				// A coupon request uses a modal dialog instead, so the summary already shown stays
				// visible.
				progressDialog = ProgressDialog.show(mActivity, null , "Sedang memproses pesanan");
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Object[] result) {
			if(callType==1){
				callApi2();
			}else if(callType==2){
				// The order of results matches the batch in callApi2: result[0] is the cart.info
				// map and result[1] is the cart.totals array.
				HashMap<String,Object> cartInfoMap = (HashMap<String, Object>)result[0];

				HashMap<String,Object> shippingMap = (HashMap<String, Object>)cartInfoMap.get("shipping_address");
				tvShippingName.setText(shippingMap.get("firstname").toString()+" "+shippingMap.get("lastname").toString());
				tvShippingStreet.setText(shippingMap.get("street").toString());
				tvShippingEmail.setText(shippingMap.get("email").toString());
				tvShippingCity.setText(shippingMap.get("city").toString()+", "+shippingMap.get("region").toString());
				tvShippingPhone.setText(shippingMap.get("telephone").toString());

				@SuppressWarnings("unused")
				HashMap<String,Object> map = (HashMap<String, Object>)cartInfoMap.get("payment");
				// The payment label comes from the activity's cartPaymentName, not from the cart's
				// "payment" entry.
				tvPaymentMethod.setText(mActivity.cartPaymentName);				

				Object[] results = (Object[])cartInfoMap.get("items");

				LayoutInflater inflater = LayoutInflater.from(mActivity);

				// Cleared first so that a reload after a coupon does not add the rows twice.
				layoutProducts.removeAllViews();

				AQuery aq = new AQuery(mActivity);

				for(int i=0;i<results.length;i++){
					HashMap<String,Object> mData = (HashMap<String, Object>)results[i];
					
					View v = inflater.inflate(R.layout.row_cart, null, false);
					TextView tvName = (TextView)v.findViewById(R.id.tv_name);
					TextView tvQty = (TextView)v.findViewById(R.id.tv_qty);
					TextView tvPriceOne = (TextView)v.findViewById(R.id.tv_price_one);
					TextView tvPrice = (TextView)v.findViewById(R.id.tv_price);
					ImageView ivPhoto = (ImageView)v.findViewById(R.id.iv_photo);
					
					// Looks up the product in local ProductCartDao storage by product_id to use
					// its stored image URL. If nothing matches, it falls back to the server's
					// "image" URL. AQuery caches the image in memory and on file, with a target
					// width of 150.
					List<ProductCartDao> productCartListDao = ProductCartDao.find(ProductCartDao.class, "product_id = ?", mData.get("product_id").toString());
					if(productCartListDao.size()>0){
						aq.id(ivPhoto).image(productCartListDao.get(0).getImageUrl(), true, true, 150, 0);
					}else{
						aq.id(ivPhoto).image(mData.get("image").toString(), true, true, 150, 0);
					}
					
					tvName.setText(mData.get("name").toString());
					tvQty.setText(mData.get("qty").toString());
					// Shows the unit price after the quantity, e.g. qty "2" and price "50000" give
					// "2" and " x Rp " plus the formatted price.
					tvPriceOne.setText(" x Rp "+Utils.getFormattedNumber(mData.get("price").toString()));
					tvPrice.setText("Rp "+ Utils.getFormattedNumber(mData.get("row_total").toString()));

					layoutProducts.addView(v);

				}
				
												
				// The grand total is parsed as a double, so "150000" becomes 150000.0, and
				// total+"" passes "150000.0" to the formatter. The same value is stored on the
				// activity as bill_total.
				double total = Double.parseDouble(cartInfoMap.get("grand_total").toString());
				tvTotal.setText("Rp " + Utils.getFormattedNumber(total+""));
				mActivity.bill_total = total;
				
				// Billing name, address, phone and email are copied to activity fields for use
				// after this step.
				Map<String,Object> mapBillingAddress = (Map<String,Object>)cartInfoMap.get("billing_address");
				mActivity.cust_name = mapBillingAddress.get("firstname").toString() + " " + mapBillingAddress.get("lastname").toString();
				mActivity.street = mapBillingAddress.get("street").toString();
				mActivity.city = mapBillingAddress.get("city").toString();
				mActivity.state = mapBillingAddress.get("region").toString();
				mActivity.msisdn = mapBillingAddress.get("telephone").toString();
				mActivity.cust_email = mapBillingAddress.get("email").toString();
				
				// The totals rows are rebuilt after clearing. A row is skipped when its amount is
				// null, when it is "Grand Total" (already shown in tvTotal), or when it is "Gift
				// Cards" or "Kredit Tersimpan" with an amount of 0. For example, "Gift Cards" with
				// amount "0" is hidden, but with "5000" it is shown.
				Object[] objs = (Object[])result[1];
				layoutTotal.removeAllViews();
				
				for(int i=0;i<objs.length;i++){
					HashMap<String,Object> mData = (HashMap<String, Object>)objs[i];
					if(mData.get("amount")!=null &&
							!(mData.get("title").toString().equals("Grand Total") ||
							(mData.get("title").toString().equals("Gift Cards") && Double.parseDouble(mData.get("amount").toString())==0 ) ||
							(mData.get("title").toString().equals("Kredit Tersimpan") && Double.parseDouble(mData.get("amount").toString())==0)
							)){

						View v = inflater.inflate(R.layout.view_total_detail, layoutTotal, false);
						TextView tvLabel = (TextView)v.findViewById(R.id.tv_price_label);
						TextView tvAmount = (TextView)v.findViewById(R.id.tv_price_amount);

						// Any title containing "Shipping" gets the fixed label "Shipping". Its
						// amount comes from the shipping address's shipping_incl_tax, not from
						// this row's amount.
						if(mData.get("title").toString().contains("Shipping")){
							String shippingAmount = shippingMap.get("shipping_incl_tax").toString();
							tvLabel.setText("Shipping");
							tvAmount.setText("Rp "+ Utils.getFormattedNumber(shippingAmount));
						}else{
							tvLabel.setText(mData.get("title").toString());
							tvAmount.setText("Rp " + Utils.getFormattedNumber(mData.get("amount").toString()));
						}

						layoutTotal.addView(v);
					}
				}

				
				myProgressView.stopAndGone();
			} else if(callType==3) {
				// The coupon call returns either a map carrying a faultMessage, which is shown as
				// a toast, or a Boolean. Any Boolean clears the field and reruns the chain from
				// callApi1 so the totals include the coupon.
				if(result[0] instanceof HashMap<?,?>){
					HashMap<String,Object>fault = (HashMap<String,Object>)result[0];
					Toast.makeText(mActivity, fault.get("faultMessage").toString(), Toast.LENGTH_SHORT).show();
				}else if(result[0] instanceof Boolean){
					inpCoupon.setText("");
					callApi1();
				}
				progressDialog.dismiss();
			}
		}

		@Override
		public void onError(String errorMessage) {
			// A coupon request closes its dialog on every error. An error mentioning "processing
			// instructions" is treated as success: step 1 goes on to load the cart, and a coupon
			// request reloads. Every other error shows inline with a retry.
			if(callType==3)progressDialog.dismiss();
			if(callType==1&&errorMessage.contains("processing instructions")){
				callApi2();
			}else if(callType==3&&errorMessage.contains("processing instructions")){
				callApi1();
			}else myProgressView.stopAndError(errorMessage, true);
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels in-flight requests so no callback touches views after they are gone.
		if(apiHelper!=null)apiHelper.cancel();
	}
	
	/**
	 * Filled from the "isUseCredit" argument in onCreateView and read by callApi1 to choose
	 * between setting and removing the balance.
	 */
	private boolean isUseCredit = false;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_next:
			// Passes 3, the step number this screen sets in onResume, to the activity.
			mOnNextButtonClickListener.onNextClick(3);			
			break;
		case R.id.btn_coupon_apply:
			// An empty field sends nothing. The code that is sent is trimmed.
			if(inpCoupon.getText().toString().equals(""))break;
			Utils.hideKeyboard(mActivity, inpCoupon);
			
			// Set before the call so that onPreCall shows the modal dialog and onSuccess takes the
			// coupon branch.
			callType = 3;
			apiHelper.call(new MageXmlRpc[]{
					new MageXmlRpc("cart_coupon.add",new Object[]{quoteId,inpCoupon.getText().toString().trim()})
			});
			break;
		}	
	}
	
}
