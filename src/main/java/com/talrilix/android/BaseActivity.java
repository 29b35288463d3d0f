package com.talrilix.android;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.talrilix.android.adapters.ProductRVAdapter;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.models.ProductDao;

import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * An activity whose layout holds a Toolbar (R.id.toolbar) with R.id.toolbar_title in it.
 */
public class BaseActivity extends AppCompatActivity implements ProductRVAdapter.OnBuyClickListener {

    public Toolbar mToolbar;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public void setToolbarTitle(String title) {
        setTitle(title == null ? getString(R.string.app_name) : title);
    }

    /**
     * The title, whether given by setTitle or setToolbarTitle, shows in R.id.toolbar_title.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mToolbar != null) {
            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts one of the product into the local cart; an existing row grows by one up to its
     * maximum.
     */
    @Override
    public void onBuyClick(ProductDao product) {
        List<ProductCartDao> listProductInCart = ProductCartDao.find(ProductCartDao.class, "product_id = ?", "" + product.getProductId());
        ProductCartDao productCartDao = (listProductInCart.size() > 0) ? listProductInCart.get(0) : new ProductCartDao();
        productCartDao.setFromProductDao(product);
        productCartDao.setQuantity(Math.min(productCartDao.getQuantity() + 1, productCartDao.getMaxQty()));
        productCartDao.save();
        Crouton.makeText(this, product.getName() + " telah ditambahkan ke troli", Style.CONFIRM, R.id.layout_notif).show();
    }
}
