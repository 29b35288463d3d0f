/*
 * Lists the logged-in customer's orders and opens the detail screen for the tapped one. The
 * fragment fetches the list with one remote call filtered by the customer id. It reverses the
 * result in place and notifies an adapter that shares the same list. A history button opens
 * another screen. A result with request code 5 and RESULT_OK triggers a reload. callType guards
 * the callback branches, although the list call is the only one defined.
 */
package com.talrilix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.talrilix.android.adapters.OrderListAdapter;
import com.talrilix.android.daos.OrderListDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyOrdersActivity extends BaseActivity{

    public static void startThisActivity(Activity ctx){
        Intent intent = new Intent(ctx, MyOrdersActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame_nosearch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Pesanan Saya");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    public static class PlaceholderFragment extends Fragment implements
            View.OnClickListener, AdapterView.OnItemClickListener {

        /**
         * The only value callType takes; the callback ignores any other.
         */
        private final static int CALL_TYPE_LIST = 1;

        private MyProgressView myProgressView;

        private ListView mListView;

        private BaseActivity mActivity;

        private OrderListAdapter mAdapter;
        /**
         * The adapter holds this same list, so it is cleared and refilled in place rather than
         * replaced; otherwise the adapter would keep showing old data.
         */
        private List<OrderListDao> mOrdersData = new ArrayList<OrderListDao>();

        private ApiHelper apiHelper;
        private int callType;

        public PlaceholderFragment() {
        }

        private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
            @Override
            public void onPreCall() {
                // The progress view's retry repeats the list call.
                if(callType == CALL_TYPE_LIST){
                    myProgressView.startProgress();
                    myProgressView.setRetryClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callOrderListApi();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Object[] result) {
                if(callType == CALL_TYPE_LIST){
                    myProgressView.stopAndGone();
                    mListView.setVisibility(View.VISIBLE);
                    mOrdersData.clear();
                    // result[0] is the raw array of orders, parsed into OrderListDao objects.
                    mOrdersData.addAll(Utils.parseListFromObj(result[0], new TypeToken<List<OrderListDao>>(){}));
                    // Reverse the list in place
                    for(int i = 0; i<mOrdersData.size()/2; i++){
                        // Swaps index i with size-i-1 over the first half. With 5 orders it swaps
                        // 0↔4 and 1↔3, and the middle stays put; an empty or one-item list is left
                        // as is.
                        OrderListDao temp = mOrdersData.get(i);
                        mOrdersData.set(i, mOrdersData.get(mOrdersData.size()-i-1));
                        mOrdersData.set(mOrdersData.size()-i-1, temp);
                    }
                    // Notifies only after the reversal, so the list is drawn once, in its final
                    // order.
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(callType == CALL_TYPE_LIST){
                    myProgressView.stopAndError(errorMessage, true);
                }
            }

        };

        private void callOrderListApi() {
            callType = CALL_TYPE_LIST;

            Map<String, Object> param = new HashMap<String, Object>();
            // The customer filter is built from the logged-in user id.
            param.put("customer_id", Utils.getLoggedInId(mActivity));

            // The filter map is wrapped in an array, and that array is the call's single argument.
            apiHelper.call(new MageXmlRpc[]{
                    new MageXmlRpc("sales_order.list", new Object[]{ new Object[]{param} })
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my_orders,
                    container, false);

            myProgressView = (MyProgressView) rootView.findViewById(R.id.view_progress);
            mListView = (ListView) rootView.findViewById(R.id.list);

            rootView.findViewById(R.id.btn_history).setOnClickListener(this);

            mListView.setOnItemClickListener(this);
            // The adapter gets this fragment and the shared list.
            mAdapter = new OrderListAdapter(this, mOrdersData);
            mListView.setAdapter(mAdapter);

            apiHelper = new ApiHelper(getActivity(), onApiCallback);
            callOrderListApi();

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
                case R.id.btn_history:
                    MyProductHistoryActivity.startThisActivity(mActivity);
                    break;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A reload happens only when a screen started with request code 5 returns RESULT_OK;
            // other results for that code do nothing.
            if(requestCode == 5){
                if(resultCode == Activity.RESULT_OK){
                    callOrderListApi();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes mOrdersData directly, because that is the list the adapter shows.
            MyOrderDetailActivity.startThisActivity(mActivity, mOrdersData.get(position));
        }

    }
}
