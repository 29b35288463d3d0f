/*
 * Account registration screen. The activity only hosts PlaceholderFragment, which builds the form
 * and fills the birthdate spinners, each with a header item at position 0. When the register
 * button is tapped, it validates the form and sends a customer.create XML-RPC request through
 * ApiHelper. A positive new customer id is recorded through GITSApp.mixpanel and saved to
 * preferences, then the activity finishes with result REQUEST_CODE. Faults and call errors appear
 * as toasts, and the form stays open.
 */
package com.talrilix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Started for a result so the caller can detect the REQUEST_CODE result set after a successful
     * registration.
     */
    public static void startThisActivity(Activity ctx) {
        Intent intent = new Intent(ctx, RegisterActivity.class);
        ctx.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final int REQUEST_CODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Adds the fragment only on first creation; after a recreation the fragment manager
        // restores the existing one, and adding again would stack a duplicate form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Fragment holding the registration form.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener {

        /**
         * An empty public constructor lets the framework re-create the fragment after a
         * configuration change.
         */
        public PlaceholderFragment() {
        }

        private EditText inpEmail;
        private EditText inpEmailConfirm;
        private EditText inpPassword;
        private EditText inpFirstname;
        private EditText inpLastname;
        private Spinner spDay;
        private Spinner spMonth;
        private Spinner spYear;
        private RadioButton rbMale;
        private RadioButton rbFemale;
        private CheckBox cbTos;

        private ApiHelper apiHelper;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_register, container, false);
            inpEmail = (EditText)rootView.findViewById(R.id.inp_email);
            inpEmailConfirm = (EditText)rootView.findViewById(R.id.inp_email_confirm);
            inpPassword = (EditText)rootView.findViewById(R.id.inp_password);
            inpFirstname = (EditText)rootView.findViewById(R.id.inp_firstname);
            inpLastname = (EditText)rootView.findViewById(R.id.inp_lastname);
            spDay = (Spinner)rootView.findViewById(R.id.sp_day);
            spMonth = (Spinner)rootView.findViewById(R.id.sp_month);
            spYear = (Spinner)rootView.findViewById(R.id.sp_year);
            rbMale = (RadioButton)rootView.findViewById(R.id.rb_male);
            rbFemale = (RadioButton)rootView.findViewById(R.id.rb_female);
            cbTos = (CheckBox)rootView.findViewById(R.id.cb_tos);
            rootView.findViewById(R.id.btn_register).setOnClickListener(this);

            initBirthdateSpinner();
            apiHelper = new ApiHelper(getActivity(), onLoginCallback);

            return rootView;
        }

        /**
         * Each spinner gets a header at index 0, so a real choice has position 1 or more, and
         * checkValid treats position 0 as unset. Day holds the header plus "1" to "31", so
         * position equals the day number. Year holds the header plus "2000" down to "1931" (70
         * entries). Month holds the header plus the month names for the default locale.
         */
        private void initBirthdateSpinner() {
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < 31; i++) {
                items.add("" + (i + 1));
            }
            items.add(0, "Tanggal");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, items);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spDay.setAdapter(dataAdapter);

            String[] monthArr = new DateFormatSymbols(Locale.getDefault()).getMonths();
            List<String> monthList = new ArrayList<String>();
            for (int i = 0; i < monthArr.length; i++) {
                monthList.add(monthArr[i]);
            }
            monthList.add(0, "Bulan");
            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, monthList);
            dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMonth.setAdapter(dataAdapter2);

            items = new ArrayList<String>();
            for (int i = 0; i < 70; i++) {
                items.add("" + (2000 - i));
            }
            items.add(0, "Tahun");
            dataAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, items);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spYear.setAdapter(dataAdapter);

        }

        /**
         * Checks every field instead of stopping at the first failure, so all empty text fields
         * are marked at once. Spinner and terms failures only make the result false and show no
         * message.
         */
        private boolean checkValid() {
            boolean isValid = true;
            if (inpFirstname.getText().toString().equals("")) {
                inpFirstname.setError(getString(R.string.text_required));
                isValid = false;
            }

            if (inpLastname.getText().toString().equals("")) {
                inpLastname.setError(getString(R.string.text_required));
                isValid = false;
            }

            if (spDay.getSelectedItemPosition() == 0)
                isValid = false;

            if (spMonth.getSelectedItemPosition() == 0)
                isValid = false;

            if (spYear.getSelectedItemPosition() == 0)
                isValid = false;

            if (inpEmail.getText().toString().equals("")) {
                inpEmail.setError(getString(R.string.text_required));
                isValid = false;
            }
            if (inpEmailConfirm.getText().toString().equals("")) {
                inpEmailConfirm.setError(getString(R.string.text_required));
                isValid = false;
            }
            // This check runs after the empty checks, so its mismatch error replaces any
            // "required" error already set on the confirmation field.
            if (!inpEmail.getText().toString().equals(inpEmailConfirm.getText().toString())) {
                inpEmailConfirm.setError("Pastikan email Anda cocok");
                isValid = false;
            }
            if (inpPassword.getText().toString().equals("")) {
                inpPassword.setError(getString(R.string.text_required));
                isValid = false;
            }

            if (!cbTos.isChecked())
                isValid = false;

            return isValid;
        }

        private void validateAndSubmit() {
            if (checkValid()) {
                HashMap<String, Object> param = new HashMap<>();
                param.put("email", inpEmail.getText().toString());
                param.put("firstname", inpFirstname.getText().toString());
                param.put("lastname", inpLastname.getText().toString());
                param.put("password", inpPassword.getText().toString());
                // The website, store and group ids are always sent as 1.
                param.put("website_id", 1);
                param.put("store_id", 1);
                param.put("group_id", 1);
                // Calendar.set changes only year, month and day, so the current time of day
                // carries over. For example, year "1990", month position 3 and day position 15
                // give 1990 with Calendar month 2 and day 15.
                Calendar calBd = Calendar.getInstance();
                // Spinner position 0 is the header item, so month position is one past Calendar's 0-based month
                calBd.set(Integer.parseInt(spYear.getSelectedItem().toString()),
                        spMonth.getSelectedItemPosition() - 1, spDay.getSelectedItemPosition());
                param.put("dob", Utils.getDateSqlFormat(calBd.getTime()));
                // Sends 2 whenever the male button is unchecked, including when neither button is
                // selected.
                param.put("gender", rbMale.isChecked() ? 1 : 2);

                // The parameter map is the only element of an inner array, which is itself the
                // only argument.
                apiHelper.call(new MageXmlRpc("customer.create", new Object[]{new Object[]{param}}));
            }
        }

        private ApiHelper.OnApiCallback onLoginCallback = new ApiHelper.OnApiCallback() {
            // The dialog is stored in onPreCall and closed by onSuccess or onError, so it relies
            // on onPreCall running first.
            ProgressDialog dialog;

            @Override
            public void onPreCall() {
                dialog = ProgressDialog.show(PlaceholderFragment.this.getActivity(), null, "Login");
                // Cancelling the dialog, for example with back, aborts the pending request through
                // apiHelper.cancel.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        apiHelper.cancel();
                    }
                });
            }

            @Override
            public void onSuccess(Object[] result) {
                dialog.cancel();
                // A String result is parsed as the new customer id. Only an id above 0 counts as
                // success; 0 or less leaves the form open with no message.
                if (result[0] instanceof String) {
                    int newCustomerId = Integer.parseInt(result[0].toString());
                    if (newCustomerId > 0) {
                        // Registers the new id with GITSApp.mixpanel and sets profile fields from
                        // the form, plus a creation timestamp in yyyy-MM-dd HH:mm:ss.
                        GITSApp.mixpanel.identify(newCustomerId + "");
                        GITSApp.mixpanel.getPeople().identify(newCustomerId + "");
                        GITSApp.mixpanel.getPeople().set("$email", inpEmail.getText().toString());
                        GITSApp.mixpanel.getPeople().set("$first_name", inpFirstname.getText().toString());
                        GITSApp.mixpanel.getPeople().set("$last_name", inpLastname.getText().toString());
                        Date date = new Date();
                        GITSApp.mixpanel.getPeople().set("$created", DateFormat.format("yyyy-MM-dd HH:mm:ss", date));
                        // Saves the id under "my_cust_id", then finishes with result code
                        // REQUEST_CODE (99), so the caller must compare against that value.
                        Utils.saveToPref(getActivity(), "my_cust_id", newCustomerId);
                        getActivity().setResult(REQUEST_CODE);
                        getActivity().finish();
                    }
                } else if (result[0] instanceof HashMap) {
                    // A HashMap result is a fault, and its "faultMessage" entry is shown as a
                    // toast.
                    HashMap<String, Object> errorMap = (HashMap<String, Object>) result[0];
                    Toast.makeText(getActivity(), errorMap.get("faultMessage").toString(), Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                dialog.cancel();
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        };

        @Override
        public void onClick(View v) {
            // Only the register button is handled; other clicks are ignored.
            switch (v.getId()) {
                case R.id.btn_register:
                    validateAndSubmit();
                    break;
            }
        }
    }
}
