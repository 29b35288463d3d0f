package com.talrilix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrilix.android.adapters.ShopByCategoryAdapter;
import com.talrilix.android.models.CategoryTreeDao;
import com.talrilix.android.utils.DividerItemDecoration;
import com.talrilix.android.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Walks the category tree the drawer cached under "categories_json". A category with children
 * shows them; one without opens it in MainActivity and closes this screen.
 */
public class ShopByCategoryActivity extends BaseActivity implements ShopByCategoryAdapter.OnItemClick {

    private static final String TOP_CAT_NAME = "Semua Kategori";

    private RecyclerView mRecyclerView;
    private ShopByCategoryAdapter mAdapter;
    /**
     * The adapter holds this list instance; a level change refills it in place.
     */
    private List<CategoryTreeDao> mCategories = new ArrayList<>();
    /**
     * The lists and header names above the one shown, for Back.
     */
    private Stack<List<CategoryTreeDao>> mParentLists = new Stack<>();
    private Stack<String> mParentNames = new Stack<>();
    private String mCurrName = TOP_CAT_NAME;

    public static void startThisActivity(Activity ctx) {
        Intent intent = new Intent(ctx, ShopByCategoryActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_by_category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("Belanja per Kategori");

        // Nothing is cached before the drawer's first answer; then only the header shows.
        String json = Utils.getPrefString(this, "categories_json");
        if (json != null) {
            Type collectionType = new TypeToken<List<CategoryTreeDao>>() {
            }.getType();
            List<CategoryTreeDao> cats = new Gson().fromJson(json, collectionType);
            mCategories.addAll(cats);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mAdapter = new ShopByCategoryAdapter(this, mCategories, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(CategoryTreeDao obj) {
        if (obj.getChildren() != null && obj.getChildren().size() > 0) {
            mParentLists.push(new ArrayList<>(mCategories));
            mParentNames.push(mCurrName);
            showList(obj.getChildren(), obj.getName());
        } else {
            Intent intent = new Intent(MainActivity.ACTION_CHANGE_FRAGMENT);
            intent.putExtra("catId", obj.getCatId() + "");
            intent.putExtra("catName", obj.getName());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        }
    }

    private void showList(List<CategoryTreeDao> categories, String name) {
        mCategories.clear();
        mCategories.addAll(categories);
        mCurrName = name;
        // notifyDataSetChanged rebinds the header row too, so the new name shows.
        mAdapter.setTopCatName(name);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onBackPressed() {
        if (!mParentLists.isEmpty()) {
            showList(mParentLists.pop(), mParentNames.pop());
        } else {
            super.onBackPressed();
        }
    }
}
