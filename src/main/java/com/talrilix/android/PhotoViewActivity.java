/*
 * Full-screen, swipeable photo viewer. startThisActivity turns the full-resolution and thumbnail
 * URL lists into JSON strings with Gson so they fit in Intent extras, and also stores the index of
 * the photo to open first. onCreate parses both lists back, hands them to FullScreenImageAdapter
 * on a ViewPager, and jumps to that index.
 */
package com.talrilix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrilix.android.adapters.FullScreenImageAdapter;

import java.lang.reflect.Type;
import java.util.List;

public class PhotoViewActivity extends BaseActivity {

    /**
     * The keys are private, so only startThisActivity can build an Intent this activity
     * understands.
     */
    private static final String EXTRA_URLS = "urls";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_POS = "pos";
    private static final String EXTRA_THUMB_URLS = "thumbnail_urls";

    public static void startThisActivity(Context ctx, List<String> listFullResUrl, String currentUrl,
                                         List<String> listLowResUrl, String title) {
        Intent intent = new Intent(ctx, PhotoViewActivity.class);
        Gson gson = new Gson();
        intent.putExtra(EXTRA_URLS, gson.toJson(listFullResUrl));
        // Finds the first URL equal to currentUrl. For example, with [a, b, c] and currentUrl b,
        // pos is 1; if there is no match, pos stays 0 and the viewer opens on the first photo.
        int pos = 0;
        for (int i = 0; i < listFullResUrl.size(); i++) {
            if (listFullResUrl.get(i).equals(currentUrl)) {
                pos = i;
                break;
            }
        }
        intent.putExtra(EXTRA_POS, pos);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_THUMB_URLS, gson.toJson(listLowResUrl));
        ctx.startActivity(intent);
    }

    private ViewPager viewPager;
    private FullScreenImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        viewPager = (ViewPager)findViewById(R.id.pager);


        // A TypeToken is needed because List<String> loses its element type at runtime; it tells
        // Gson to build a list of strings.
        Type collectionType = new TypeToken<List<String>>(){}.getType();
        List<String> listUrl = new Gson().fromJson(getIntent().getStringExtra(EXTRA_URLS), collectionType);
        List<String> listThumbUrl = new Gson().fromJson(getIntent().getStringExtra(EXTRA_THUMB_URLS), collectionType);
        adapter = new FullScreenImageAdapter(this, listUrl, listThumbUrl);
        viewPager.setAdapter(adapter);
        // The default of 0 matches the fallback used in startThisActivity.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_POS, 0));
    }

}
