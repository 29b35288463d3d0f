/*
 * Lists the reviews for one product and lets the user post a new one. The SKU travels from
 * startThisActivity through the Intent extras into the fragment arguments. PlaceholderFragment
 * keeps two ApiHelpers: one loads the list into the progress view and review rows, and the other
 * posts a review behind a progress dialog. After a successful post it clears the form and reloads
 * the list. mActivity comes from onAttach, which runs before onCreateView uses it.
 */
package com.talrilix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import java.util.HashMap;
import java.util.Map;

public class ReviewActivity extends BaseActivity {

    /**
     * Request code for this screen; each successful list load also sets RESULT_OK for the caller.
     */
    public static final int REQ_CODE = 1022;
    private static final String ARG_PRODUCT_SKU = "product_sku";

    /**
     * Started from the given fragment so the result goes back to that fragment's onActivityResult.
     */
    public static void startThisActivity(Context ctx, Fragment fragment, String productSku) {
        Intent intent = new Intent(ctx, ReviewActivity.class);
        intent.putExtra(ARG_PRODUCT_SKU, productSku);
        fragment.startActivityForResult(intent, REQ_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame_nosearch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Review");
        if (savedInstanceState == null) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            // Passes the Intent extras as fragment arguments so onCreateView can read the SKU.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }


    public static class PlaceholderFragment extends Fragment implements View.OnClickListener {
        private ViewGroup layoutReview;
        private EditText inpTitle;
        private EditText inpMessage;
        private RatingBar rbRating;
        private String productSku;
        private MyProgressView progressView;
        private ApiHelper apiHelper;
        /**
         * A second helper keeps the post's callback apart from the list's callback, and each can
         * be cancelled on its own.
         */
        private ApiHelper apiCreateHelper;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_review, container, false);
            layoutReview = (ViewGroup)rootView.findViewById(R.id.layout_review);
            progressView = (MyProgressView)rootView.findViewById(R.id.view_progress);
            rbRating = (RatingBar)rootView.findViewById(R.id.rb_rating);
            inpMessage = (EditText)rootView.findViewById(R.id.inp_message);
            inpTitle = (EditText)rootView.findViewById(R.id.inp_title);
            rootView.findViewById(R.id.btn_add_review).setOnClickListener(this);
            productSku = getArguments().getString(ARG_PRODUCT_SKU);
            apiHelper = new ApiHelper(mActivity, onApiCallback);
            apiCreateHelper = new ApiHelper(mActivity, onCreateReviewApiCallback);
            // The list loads again every time the fragment's view is created.
            callReviewListApi();
            return rootView;
        }

        /**
         * Cancels both requests so their callbacks do not run against a destroyed fragment.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (apiHelper != null)
                apiHelper.cancel();
            if (apiCreateHelper != null)
                apiCreateHelper.cancel();
        }

        private void callReviewListApi() {
            apiHelper.call(new MageXmlRpc("customapi_reviews.lists", productSku));
        }

        /**
         * Title and message are trimmed, and the rating is cut to an int, so 3.5 stars sends "3".
         * The request also carries the SKU, the logged-in customer id and the store id.
         */
        private void callCreateReviewApi() {
            Map<String, String> param = new HashMap<>();
            param.put("message", inpMessage.getText().toString().trim());
            param.put("title", inpTitle.getText().toString().trim());
            param.put("vote_value", "" + (int)rbRating.getRating());
            apiCreateHelper.call(new MageXmlRpc("customapi_reviews.create", productSku,
                    Utils.getLoggedInId(mActivity),
                    param, Utils.getStoreId(mActivity)));

        }

        private BaseActivity mActivity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host must be a BaseActivity, or this cast throws a ClassCastException.
            mActivity = (BaseActivity) activity;
        }

        private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
            @Override
            public void onPreCall() {
                progressView.setRetryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callReviewListApi();
                    }
                });
                progressView.startProgress();
            }

            @Override
            public void onSuccess(Object[] result) {
                // A null fault message is taken as success; result[0] is then cast to an array of
                // review maps.
                String faultMsg = ApiHelper.getFaultMessage(result[0]);
                if (faultMsg == null) {
                    // RESULT_OK is set on every successful load, including the reload after a
                    // post.
                    getActivity().setResult(Activity.RESULT_OK);
                    initReview((Object[]) result[0]);
                    progressView.stopAndGone();
                } else {
                    progressView.stopAndError(faultMsg, true);
                }
            }

            @Override
            public void onError(String errorMessage) {
                progressView.stopAndError(errorMessage, true);
            }
        };

        private ApiHelper.OnApiCallback onCreateReviewApiCallback = new ApiHelper.OnApiCallback() {
            ProgressDialog progressDialog;

            @Override
            public void onPreCall() {
                // The dialog is stored here and closed by onSuccess or onError, so it relies on
                // onPreCall running first.
                progressDialog = ProgressDialog.show(mActivity, null, "Loading...");
            }

            @Override
            public void onSuccess(Object[] result) {
                progressDialog.cancel();
                String faultMsg = ApiHelper.getFaultMessage(result[0]);
                if (faultMsg == null) {
                    // Clears the form and reloads the list so the new review appears.
                    inpTitle.setText("");
                    inpMessage.setText("");
                    rbRating.setRating(0);
                    callReviewListApi();
                } else {
                    Toast.makeText(mActivity, faultMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                progressDialog.cancel();
                Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
            }
        };

        private void initReview(Object[] arrReview) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            // Removes the old rows first, so a reload never duplicates them; an empty array leaves
            // the list empty.
            layoutReview.removeAllViews();
            for (int i = 0; i < arrReview.length; i++) {
                HashMap<String, Object> review = (HashMap<String, Object>)arrReview[i];
                View v = inflater.inflate(R.layout.row_review, layoutReview, false);
                TextView tvName = (TextView) v.findViewById(R.id.tv_name);
                TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
                TextView tvDetail = (TextView) v.findViewById(R.id.tv_detail);
                RatingBar rbRating = (RatingBar) v.findViewById(R.id.rb_rating);

                tvName.setText("by " + review.get("nickname").toString());
                tvTitle.setText(review.get("title").toString());
                tvDetail.setText(review.get("detail").toString());
                float rating;
                // vote_percent is a 0–100 value converted to 0–5 stars. For example, "80" gives 80
                // / 100 × 5 = 4 stars, and an empty value gives 0.
                if (TextUtils.isEmpty(review.get("vote_percent").toString())) {
                    rating = 0;
                } else {
                    rating = Float.parseFloat(review.get("vote_percent").toString());
                }
                rbRating.setRating(rating / 100f * 5f);
                layoutReview.addView(v);
            }
        }

        private void validateAndSubmit() {
            boolean isValid = true;

            // A zero rating blocks submitting without any message. Trimmed checks make a title or
            // message of only spaces count as empty.
            if (rbRating.getRating() == 0)
                isValid = false;

            if (inpTitle.getText().toString().trim().equals("")) {
                inpTitle.setError(getString(R.string.text_required));
                isValid = false;
            }
            if (inpMessage.getText().toString().trim().equals("")) {
                inpMessage.setError(getString(R.string.text_required));
                isValid = false;
            }
            if (isValid) {
                callCreateReviewApi();
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add_review:
                    // Hides the keyboard before validating, so error marks are not covered.
                    Utils.hideKeyboard(getActivity(), inpMessage);
                    validateAndSubmit();
                    break;
            }
        }
    }
}
