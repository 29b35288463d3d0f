package com.talrilix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;

import java.util.HashMap;

/**
 * Login form. A successful login keeps the customer id under "my_cust_id" and closes the screen
 * with RESULT_OK; a successful sign-up from RegisterActivity does the same.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_CODE = 98;

    public static void startThisActivity(Activity ctx) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        ctx.startActivityForResult(intent, REQUEST_CODE);
    }

    private EditText inpEmail;
    private EditText inpPassword;
    private ApiHelper apiHelper;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inpEmail = (EditText) findViewById(R.id.inp_email);
        inpPassword = (EditText) findViewById(R.id.inp_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);

        apiHelper = new ApiHelper(this, onApiCallback);
    }

    private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {
            dialog = ProgressDialog.show(LoginActivity.this, null, "Login");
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
            if (result[0] instanceof HashMap) {
                Toast.makeText(LoginActivity.this, ApiHelper.getFaultMessage(result[0]), Toast.LENGTH_LONG).show();
            } else {
                int customerId = Integer.parseInt(result[0].toString());
                if (customerId > 0) {
                    Utils.saveToPref(LoginActivity.this, "my_cust_id", customerId);
                    closeLoggedIn();
                }
            }
        }

        @Override
        public void onError(String errorMessage) {
            dialog.cancel();
            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * When this is the only screen left (as after logout), the main screen is opened behind it.
     */
    private void closeLoggedIn() {
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                if (checkValid()) {
                    Utils.hideKeyboard(this, inpPassword);
                    apiHelper.call(new MageXmlRpc("customapi_customers.login",
                            new Object[]{inpEmail.getText().toString().trim(), inpPassword.getText().toString()}));
                }
                break;
            case R.id.btn_register:
                RegisterActivity.startThisActivity(this);
                break;
            default:
                break;
        }
    }

    private boolean checkValid() {
        boolean isValid = true;
        if (inpEmail.getText().toString().trim().equals("")) {
            inpEmail.setError(getString(R.string.text_required));
            isValid = false;
        }
        if (inpPassword.getText().toString().equals("")) {
            inpPassword.setError(getString(R.string.text_required));
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RegisterActivity reports a completed sign-up (already logged in) with REQUEST_CODE.
        if (requestCode == RegisterActivity.REQUEST_CODE) {
            if (resultCode == RegisterActivity.REQUEST_CODE) {
                closeLoggedIn();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (apiHelper != null) {
            apiHelper.cancel();
        }
    }
}
