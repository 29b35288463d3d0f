package com.talrilix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import android.widget.Toast;

import com.talrilix.android.fragment.CheckoutAddressFragment;
import com.talrilix.android.fragment.CheckoutConfirmFragment;
import com.talrilix.android.fragment.CheckoutPaymentFragment;
import com.talrilix.android.listener.OnNextButtonClickListener;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;

import java.util.HashMap;

/**
 * Checkout in three steps: address, payment, confirm. The confirm step fills the billing fields
 * below; placing the order opens the payment page with them.
 */
public class CheckoutActivity extends BaseActivity implements OnNextButtonClickListener {

    public static void startThisActivity(Activity ctx) {
        Intent intent = new Intent(ctx, CheckoutActivity.class);
        ctx.startActivity(intent);
    }

    public String cartPaymentName;
    public double bill_total;
    public String cust_name;
    public String street;
    public String city;
    public String state;
    public String msisdn;
    public String cust_email;

    private String paymentCode;
    private TextView[] tvSteps;
    private ApiHelper apiHelper;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        setTitle(R.string.checkout_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvSteps = new TextView[]{(TextView) findViewById(R.id.tv_step_1),
                (TextView) findViewById(R.id.tv_step_2), (TextView) findViewById(R.id.tv_step_3)};

        apiHelper = new ApiHelper(this, onApiCallback);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CheckoutAddressFragment())
                    .commit();
        }
    }

    /**
     * Marks the current step (1, 2 or 3) and the steps before it in the step bar.
     */
    public void setStep(int step) {
        for (int i = 0; i < tvSteps.length; i++) {
            tvSteps[i].setTextColor(getResources().getColor(i < step ? R.color.orange : R.color.black));
        }
    }

    @Override
    public void onNextClick(int step, Object... params) {
        switch (step) {
            case 1: {
                Fragment fragment = new CheckoutPaymentFragment();
                Bundle args = new Bundle();
                args.putInt("addressId", (Integer) params[0]);
                fragment.setArguments(args);
                showStep(fragment);
                break;
            }
            case 2: {
                paymentCode = (String) params[0];
                cartPaymentName = (String) params[1];
                Fragment fragment = new CheckoutConfirmFragment();
                Bundle args = new Bundle();
                args.putString("paymentId", paymentCode);
                args.putBoolean("isUseCredit", (Boolean) params[2]);
                fragment.setArguments(args);
                showStep(fragment);
                break;
            }
            case 3:
                apiHelper.call(new MageXmlRpc("cart.order",
                        new Object[]{Utils.getPrefInt(this, "cart_id")}));
                break;
            default:
                break;
        }
    }

    private void showStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {
            dialog = ProgressDialog.show(CheckoutActivity.this, null, "Sedang memproses pesanan");
        }

        @Override
        public void onSuccess(Object[] result) {
            dialog.dismiss();
            if (result[0] instanceof HashMap) {
                Toast.makeText(CheckoutActivity.this, ApiHelper.getFaultMessage(result[0]), Toast.LENGTH_LONG).show();
                return;
            }
            String orderId = result[0].toString();

            // The quote is used up: the next cart creates a new one.
            ProductCartDao.deleteAll(ProductCartDao.class);
            Utils.saveToPref(CheckoutActivity.this, "cart_id", 0);

            WebActivity.startThisActivity(CheckoutActivity.this, "Payment #" + orderId,
                    getPaymentUrl(orderId), true);
            finish();
        }

        @Override
        public void onError(String errorMessage) {
            dialog.dismiss();
            Toast.makeText(CheckoutActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    private String getPaymentUrl(String orderId) {
        String url = Utils.getShopUrl(this) + "sa/gateToPayment.php?";
        url += "&paymentMethod=" + Uri.encode(paymentCode);
        url += "&order_id=" + Uri.encode(orderId);
        url += "&bill_total=" + bill_total;
        url += "&bill_reff=" + Uri.encode(orderId);
        url += "&cust_name=" + Uri.encode(cust_name);
        url += "&street=" + Uri.encode(street);
        url += "&city=" + Uri.encode(city);
        url += "&state=" + Uri.encode(state);
        url += "&msisdn=" + Uri.encode(msisdn);
        url += "&cust_email=" + Uri.encode(cust_email);
        url += "&siteid=" + Uri.encode(getString(R.string.payment_site_id));
        return url;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (apiHelper != null) {
            apiHelper.cancel();
        }
    }
}
