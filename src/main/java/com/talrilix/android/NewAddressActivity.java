/*
 * Lets the customer create a new address, or edit one passed in through the intent, and returns
 * RESULT_OK to the calling fragment when the save succeeds. The fragment fills the region spinner
 * from a cached JSON copy in preferences, then requests the region list again and caches the
 * reply. Choosing a region loads its cities over an HTTP request to the shop URL. One API callback
 * serves both the region list and the save, branching on callType, which is set before each call.
 * Saving checks every field and selection, then calls create with default billing and shipping
 * flags, or update with the address id.
 */
package com.talrilix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrilix.android.daos.AddressListDao;
import com.talrilix.android.daos.RegionListDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAddressActivity extends BaseActivity {

    public static final String EXTRA_ADDRESS="address";
    public static final int REQ_CODE=5;

    /**
     * Starts for a result from a fragment, so that fragment's onActivityResult gets REQ_CODE; a
     * null address means create mode.
     */
    public static void startThisActivity(Fragment fragment, AddressListDao address){
        Intent i = new Intent(fragment.getActivity(), NewAddressActivity.class);
        i.putExtra(EXTRA_ADDRESS, address);
        fragment.startActivityForResult(i, REQ_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame_nosearch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NewAddressFragment fragment=new NewAddressFragment();
        // The intent extras become the fragment's arguments, where onCreate reads the address.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();

        setTitle("Masukkan Alamat");
    }

    public static class NewAddressFragment extends Fragment implements View.OnClickListener {

        private AppCompatActivity mActivity;
        private EditText inpAddress, inpFirstname, inpLastname, inpPhone;
        private Spinner spRegion, spCity;
        /**
         * Filled from the cache or from the server; spinner position p maps to regions.get(p - 1)
         * because position 0 is the prompt.
         */
        private List<RegionListDao> regions=new ArrayList<>();
        private AddressListDao mAddress;
        private ProgressDialog progressDialog;
        private ApiHelper apiHelper;
        /**
         * Names the pending request; onPreCall and onSuccess branch on it.
         */
        private int callType;
        private static final int CALL_REGION_LIST=1;
        private static final int CALL_SAVE_ADDRESS=2;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity=(AppCompatActivity) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The address passed as an argument; it stays null when none was put, which means
            // create mode.
            mAddress = (AddressListDao) getArguments().getSerializable(EXTRA_ADDRESS);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_new_address, container, false);

            inpAddress = (EditText) rootView.findViewById(R.id.inp_address);
            inpFirstname = (EditText) rootView.findViewById(R.id.inp_firstname);
            inpLastname = (EditText) rootView.findViewById(R.id.inp_lastname);
            inpPhone = (EditText) rootView.findViewById(R.id.inp_phone);
            spCity  = (Spinner) rootView.findViewById(R.id.inp_city);
            spRegion  = (Spinner) rootView.findViewById(R.id.inp_region);
            rootView.findViewById(R.id.btn_save).setOnClickListener(this);

            spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position 0 is the prompt, so only real regions load cities, and position i
                    // maps to regions[i - 1].
                    if(i>0){
                        getCityByRegion(regions.get(i-1).getRegion_id());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Region JSON cached from an earlier server reply lets the spinner fill before the
            // network call returns; with no cache the spinner stays empty until the reply arrives.
            String json = Utils.getPrefString(mActivity, "regions_json");
            if(json != null) {
                Type collectionType = new TypeToken<List<RegionListDao>>(){}.getType();
                regions = new Gson().fromJson(json, collectionType);
                setRegionSpinnerData();
            }

            progressDialog = new ProgressDialog(mActivity);



            // In edit mode the text fields are filled now; region and city are preselected later,
            // when their lists load.
            if(mAddress!=null){
                inpAddress.setText(mAddress.getStreet());
                inpFirstname.setText(mAddress.getFirstname());
                inpLastname.setText(mAddress.getLastname());
                inpPhone.setText(mAddress.getTelephone());
            }

            // Made here, so it already exists when onActivityCreated makes the first region call.
            apiHelper = new ApiHelper(mActivity, onApiCallback);

            return rootView;
        }

        /**
         * Puts a prompt at index 0, then region names, and notes the edited address's region; e.g.
         * regions [X id 3, Y id 7] with address region 7 give items [prompt, X, Y] and posSelected
         * 2.
         */
        private void setRegionSpinnerData(){
            int posSelected=-1;
            List<CharSequence> regionArr = new ArrayList<>();
            regionArr.add("Pilih Propinsi");
            for (int i=0; i<regions.size(); i++){
                RegionListDao region = regions.get(i);
                regionArr.add(region.getName());
                if(mAddress!=null && mAddress.getRegion_id()==region.getRegion_id())
                    posSelected=i+1;
            }
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, regionArr);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spRegion.setAdapter(adapter);
            // Choosing a region this way fires the selection listener, which loads that region's
            // cities.
            if(posSelected>0)
                spRegion.setSelection(posSelected);
        }

        private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
            @Override
            public void onPreCall() {
                // Only the save shows a blocking dialog; a region load runs without one.
                if (callType == CALL_SAVE_ADDRESS) {
                    progressDialog.setMessage("Mohon tunggu");
                    progressDialog.show();
                } else if (callType == CALL_REGION_LIST) {

                }
            }

            @Override
            public void onSuccess(Object[] results) {
                if (callType == CALL_SAVE_ADDRESS) {
                    progressDialog.cancel();
                    // A HashMap with isFault true is a fault: its message is shown and the form
                    // stays open for another try. Any other reply counts as success.
                    if (results[0] instanceof HashMap && (boolean) ((HashMap) results[0]).get("isFault")) {
                        Toast.makeText(mActivity, ((HashMap) results[0]).get("faultMessage").toString(), Toast.LENGTH_LONG).show();
                    }else
                    {
                        // Reports success to the fragment that started this screen, then closes
                        // it.
                        mActivity.setResult(RESULT_OK);
                        mActivity.finish();
                    }
                } else if(callType == CALL_REGION_LIST){
                    // replace the cached regions instead of appending to them
                    regions.clear();
                    regions.addAll(Utils.parseListFromObj(results[0], new TypeToken<List<RegionListDao>>() {
                    }));
                    // The refreshed cache lets the next opening fill the spinner before the
                    // network reply.
                    Utils.saveToPref(mActivity, "regions_json",
                            new Gson().toJson(regions));
                    // Replaces the spinner adapter, so the prompt shows again unless the edited
                    // address's region is found.
                    setRegionSpinnerData();
                }
            }

            @Override
            public void onError(String errorMsg) {
                // Runs for both call types; after a region failure no dialog was shown, so the
                // cancel has no visible effect.
                progressDialog.cancel();
                Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
            }
        };

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Runs after onCreateView, so the spinners and apiHelper already exist.
            callApiRegion();
        }

        private void callApiRegion(){
            callType = CALL_REGION_LIST;
            apiHelper.call(new MageXmlRpc[]{new MageXmlRpc("directory_region.list", new Object[]{
                    "ID"
            })});
        }

        /**
         * Checks every field instead of stopping at the first failure, so all empty text fields
         * get their error mark at once; a spinner left on its prompt fails without a mark.
         */
        private boolean checkValid(){
            boolean isValid = true;
            if(inpFirstname.getText().toString().equals("")){
                inpFirstname.setError(getString(R.string.text_required));
                isValid=false;
            }
            if(inpLastname.getText().toString().equals("")){
                inpLastname.setError(getString(R.string.text_required));
                isValid=false;
            }
            if(inpPhone.getText().toString().equals("")){
                inpPhone.setError(getString(R.string.text_required));
                isValid=false;
            }
            if(inpAddress.getText().toString().equals("")){
                inpAddress.setError(getString(R.string.text_required));
                isValid=false;
            }
            if(spRegion.getSelectedItemPosition()==0){
                isValid=false;
            }
            if(spCity.getSelectedItemPosition()==0){
                isValid=false;
            }
            return isValid;
        }

        /**
         * Resets the city spinner to the static resource list first; for a non-zero region id it
         * then replaces that list with the cities from the shop endpoint, with a prompt first.
         */
        public void getCityByRegion(int regionId){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity,
                    R.array.array_city, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCity.setAdapter(adapter);

            // A region id of 0 keeps the static list.
            if(regionId!=0) {
                String url = Utils.getShopUrl(mActivity) + "id/courier/city/getCityByRegionId";
                AQuery aq = GITSApp.AQ;

                Map<String, String> param = new HashMap<>();
                param.put("regionid", regionId + "");

                aq.ajax(url, param, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        if (json != null) {
                            //successful ajax call
                            int posSelected=-1;

                            try {
                                JSONArray cities = json.getJSONArray("city");
                                // One longer than the reply because index 0 holds the prompt; e.g.
                                // 3 cities give 4 items, with city i at index i + 1.
                                String arrCity[] = new String[cities.length() + 1];
                                arrCity[0]="Pilih Kota";
                                for(int i=0; i<cities.length(); i++){
                                    arrCity[i+1] = cities.get(i).toString();
                                    // In edit mode the stored city is matched without regard to
                                    // case so it can be preselected.
                                    if(mAddress!=null && mAddress.getCity().equalsIgnoreCase(cities.get(i).toString()))
                                        posSelected=i+1;
                                }

                                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(mActivity,android.R.layout.simple_spinner_item, arrCity);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spCity.setAdapter(adapter);
                                if(posSelected>0)
                                    spCity.setSelection(posSelected);

                            } catch (JSONException e) {
                                // A malformed reply leaves the static list set above in place.
                                e.printStackTrace();
                            }

                        } else {
                            //ajax error
                            Toast.makeText(aq.getContext(), "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }

        /**
         * Builds the address map from the form; region_id comes from regions at the spinner
         * position minus 1, which relies on checkValid having rejected position 0, and city is the
         * spinner's text.
         */
        private void callApi(){
            HashMap<String, Object> param = new HashMap<>();
            param.put("city", spCity.getSelectedItem().toString());
            param.put("country_id", "ID");
            param.put("firstname", inpFirstname.getText().toString());
            param.put("lastname", inpLastname.getText().toString());
            param.put("region_id", regions.get(spRegion.getSelectedItemPosition()-1).getRegion_id());
            param.put("region", spRegion.getSelectedItem().toString());
            param.put("street", new String[]{inpAddress.getText().toString()});
            param.put("telephone", inpPhone.getText().toString());
            // A region reply still in flight would be read as the save's, so it is dropped; the
            // regions already shown stay. Set before the call so onPreCall shows the dialog.
            apiHelper.cancel();
            callType = CALL_SAVE_ADDRESS;
            // A new address goes to the logged-in customer and is marked default for billing and
            // shipping; an edit is sent by the address id with no default flags.
            if(mAddress==null) {
                param.put("is_default_billing", true);
                param.put("is_default_shipping", true);
                apiHelper.call(new MageXmlRpc[]{new MageXmlRpc("customer_address.create", new Object[]{Utils.getLoggedInId(mActivity), param})});
            }
            else{
                apiHelper.call(new MageXmlRpc[]{new MageXmlRpc("customer_address.update", new Object[]{mAddress.getCustomer_address_id(), param})});
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_save:
                    // Only a form that passes every check is sent.
                    if(checkValid())
                        callApi();
                    break;
            }
        }
    }
}
