/*
 * Pages through images in a ViewPager, one page per entry of the URL list. Each page is inflated,
 * its image is loaded by AQuery with a fade-in, and it is added to the container. The page view
 * itself is the key object, so isViewFromObject compares by identity and destroyItem removes that
 * same view. The thumbnail list may be null or shorter than the URL list; pages beyond it load
 * with no placeholder.
 */
package com.talrilix.android.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.talrilix.android.R;

import java.util.List;

/**
 * One full-screen page per image URL. A cached thumbnail is shown while the full image loads.
 */
public class FullScreenImageAdapter extends PagerAdapter {

    private Activity mActivity;
    private List<String> mUrls;
    private List<String> mThumbUrls;

    public FullScreenImageAdapter(Activity activity, List<String> urls, List<String> thumbUrls) {
        mActivity = activity;
        mUrls = urls;
        mThumbUrls = thumbUrls;
    }

    @Override
    public int getCount() {
        return mUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = LayoutInflater.from(mActivity).inflate(R.layout.item_fullscreen_image, container, false);
        ImageView ivPhoto = (ImageView) v.findViewById(R.id.iv_photo);

        AQuery aq = new AQuery(mActivity);
        Bitmap preset = null;
        if (mThumbUrls != null && position < mThumbUrls.size()) {
            // The detail screen caches its photos at the screen width.
            int width = mActivity.getResources().getDisplayMetrics().widthPixels;
            // Tries the cache entry sized to the screen width first, then falls back to the
            // unsized entry for the same URL.
            preset = aq.getCachedImage(mThumbUrls.get(position), width);
            if (preset == null) {
                preset = aq.getCachedImage(mThumbUrls.get(position));
            }
        }
        // The preset bitmap stays visible until the full image arrives; memory and file caching
        // are both enabled.
        aq.id(ivPhoto).image(mUrls.get(position), true, true, 0, 0, preset, AQuery.FADE_IN);

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
