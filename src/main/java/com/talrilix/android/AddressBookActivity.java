/*
 * Shows the logged-in customer's addresses in a list and lets the user delete one or open a screen
 * to add one. The activity only hosts PlaceholderFragment. That fragment owns a single ApiHelper
 * and one callback shared by both remote calls. The callType field is set just before each call
 * and tells that callback whether a reply belongs to the list load or to a delete. A list reply
 * refills mAddressData in place and notifies the adapter, while every delete reply, success or
 * error, is followed by a fresh list load, as is a RESULT_OK return from the add-address screen.
 */
package com.talrilix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.talrilix.android.adapters.AddressListAdapter;
import com.talrilix.android.daos.AddressListDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;
import com.talrilix.android.views.MyProgressView;

import java.util.ArrayList;
import java.util.List;

public class AddressBookActivity extends BaseActivity {

    /**
     * Launches the address book from any activity; the intent carries no extras.
     */
    public static void startThisActivity(Activity ctx) {
        Intent starter = new Intent(ctx, AddressBookActivity.class);
        ctx.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame_nosearch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Address Book");

        // Only on first creation: after a configuration change the fragment manager restores the
        // existing fragment, and adding another would stack a second one in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    public static class PlaceholderFragment extends Fragment implements View.OnClickListener,
            AddressListAdapter.OnDeleteClick {

        /**
         * Values of callType; onApiCallback treats CALL_TYPE_LIST as a list load and any other
         * value as a delete.
         */
        private static final int CALL_TYPE_LIST = 1;
        private static final int CALL_TYPE_DELETE = 2;
        private MyProgressView myProgressView;
        private ListView mListView;
        /**
         * Backing list shared with mAdapter; it is cleared and refilled in place rather than
         * replaced, so the adapter keeps seeing the same list object.
         */
        private List<AddressListDao> mAddressData = new ArrayList<>();
        /**
         * Set in onAttach, which runs before onCreateView, so the footer inflation and the
         * customer id lookup there can use it.
         */
        private BaseActivity mActivity;
        private AddressListAdapter mAdapter;
        private ApiHelper apiHelper;
        private int callType;

        private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
            // Progress dialog for a delete; it is shown in onPreCall and cancelled in onSuccess or
            // onError of that same call.
            ProgressDialog dialog;

            @Override
            public void onPreCall() {
                // A list load uses the inline progress view, whose retry button reruns the list
                // call; a delete uses a modal dialog instead.
                if (callType == CALL_TYPE_LIST) {
                    myProgressView.startProgress();
                    myProgressView.setRetryClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callAddressListApi();
                        }
                    });
                } else {
                    dialog = ProgressDialog.show(mActivity, null, "Sedang memproses");
                }
            }

            @Override
            public void onSuccess(Object result[]) {
                if (callType == CALL_TYPE_LIST) {
                    myProgressView.stopAndGone();
                    mListView.setVisibility(View.VISIBLE);
                    mAddressData.clear();
                    // result[0] holds the list reply, converted through Gson's type token into
                    // AddressListDao objects.
                    mAddressData.addAll(Utils.parseListFromObj(result[0], new TypeToken<List<AddressListDao>>() {
                    }));
                    mAdapter.notifyDataSetChanged();
                } else {
                    dialog.cancel();
                    // A delete reloads the list, after an error too, because it dropped any
                    // reload still in flight.
                    callAddressListApi();
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (callType == CALL_TYPE_LIST) {
                    // The retry listener installed in onPreCall lets the user rerun the list call
                    // from this error state.
                    myProgressView.stopAndError(errorMessage, true);
                } else {
                    dialog.cancel();
                    callAddressListApi();
                }
            }
        };

        /**
         * callType is set before the call so the shared callback, onPreCall included, takes the
         * list branch.
         */
        private void callAddressListApi() {
            callType = CALL_TYPE_LIST;
            // A single XML-RPC request, customer_address.list, with the logged-in customer id as
            // its only argument.
            apiHelper.call(new MageXmlRpc[]{
                    new MageXmlRpc("customer_address.list", new Object[]{Utils.getLoggedInId(mActivity)})
            });
        }

        private void callAddressDeleteApi(int addressId) {
            // A list reply still in flight would be read as the delete's, so it is dropped.
            apiHelper.cancel();
            callType = CALL_TYPE_DELETE;
            apiHelper.call(new MageXmlRpc[]{
                    new MageXmlRpc("customer_address.delete", new Object[]{addressId})
            });
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_address_book, container, false);
            myProgressView = (MyProgressView) rootView.findViewById(R.id.view_progress);
            mListView = (ListView) rootView.findViewById(R.id.list);
            // The add-address button sits in a footer so it follows the last address; footers are
            // added before setAdapter so the ListView wraps the adapter with them.
            View vFooter = LayoutInflater.from(mActivity).inflate(R.layout.view_newaddress_footer, mListView, false);
            vFooter.findViewById(R.id.btn_add_address).setOnClickListener(this);
            mListView.addFooterView(vFooter);
            mAdapter = new AddressListAdapter(this, mAddressData, true, this);
            mListView.setAdapter(mAdapter);

            // Created only after myProgressView, mListView and mAdapter exist, because the
            // callback uses all of them.
            apiHelper = new ApiHelper(getActivity(), onApiCallback);
            callAddressListApi();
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
                case R.id.btn_add_address:
                    NewAddressActivity.startThisActivity(this, null);
                    break;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only RESULT_OK from the add-address screen reloads; other request codes go to the
            // superclass.
            if (requestCode == NewAddressActivity.REQ_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    callAddressListApi();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onDeleteClick(int addressId) {
            // The list on screen stays unchanged until the reload that follows the delete's reply.
            callAddressDeleteApi(addressId);
        }
    }


}
