package com.talrilix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talrilix.android.fragment.CartFragment;

/**
 * Hosts the cart fragment under a toolbar with an up button.
 */
public class CartActivity extends BaseActivity {

    public static void startThisActivity(Context ctx) {
        Intent intent = new Intent(ctx, CartActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame_nosearch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("Troli");

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CartFragment())
                    .commit();
        }
    }
}
