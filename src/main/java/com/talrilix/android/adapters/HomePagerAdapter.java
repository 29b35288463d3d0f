/*
 * Builds one ViewPager page per slideshow image and routes a tap on a page to a screen chosen by
 * the image link's URI scheme. Each page inflates a layout and loads the image from the static
 * baseUrl joined with the image's own url. A "search" link opens search results with the host as
 * both arguments. A "category" link sends a local broadcast, "change_main_act_fragment", carrying
 * the host as catId and the last path segment as catName. A "product" link opens product detail
 * with the host and first path segment, and any other scheme does nothing.
 */
package com.talrilix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.talrilix.android.GITSApp;
import com.talrilix.android.MainActivity;
import com.talrilix.android.ProductDetailActivity;
import com.talrilix.android.R;
import com.talrilix.android.SearchResultActivity;
import com.talrilix.android.daos.SlideshowApiDao;
import com.talrilix.android.listener.OnChangeMainActivityFragment;

import java.util.List;

public class HomePagerAdapter extends PagerAdapter {

	private MainActivity mActivity;
	private List<SlideshowApiDao.ImageDao> mImagesRpc;
	private LayoutInflater inflater;
	/**
	 * Static and shared by every instance, so it must be set before pages are instantiated; a null
	 * value is joined as the text "null".
	 */
	public static String baseUrl;
	private OnChangeMainActivityFragment mOnChangeMainActivityFragment;

	public HomePagerAdapter(Activity activity, List<SlideshowApiDao.ImageDao> imagesRpc,
			OnChangeMainActivityFragment onChangeMainActivityFragment) {
		// The caller must pass a MainActivity, or this cast throws ClassCastException.
		mActivity = (MainActivity) activity;
		this.mImagesRpc = imagesRpc;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mOnChangeMainActivityFragment = onChangeMainActivityFragment;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated page itself as the key, so identity is enough; the
		// cast expects item_image_pager's root to be a LinearLayout.
		return view == ((LinearLayout) object);
	}

	@Override
	public int getCount() {
		return mImagesRpc.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// attachToRoot is false because the page is added to the ViewPager explicitly just before
		// it is returned.
		View viewLayout = inflater.inflate(R.layout.item_image_pager, container,
				false);

		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;

		ImageView img_pager = (ImageView) viewLayout
				.findViewById(R.id.img_pager);
		String url = baseUrl + mImagesRpc.get(position).getUrl();
		final String link = mImagesRpc.get(position).getLink();
		GITSApp.AQ.id(img_pager).image(url, true, true, width, 0);
		img_pager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(link);

				if ("search".equals(uri.getScheme())) {
					SearchResultActivity.startThisActivity(mActivity, uri.getHost(),
							uri.getHost());
				} else if("category".equals(uri.getScheme())) {
					Intent intent = new Intent("change_main_act_fragment");
					intent.putExtra("catId", uri.getHost());
					intent.putExtra("catName",
							uri.getLastPathSegment());
					LocalBroadcastManager.getInstance(mActivity).sendBroadcast(
							intent);
				} else if("product".equals(uri.getScheme())){
					List<String> segments = uri.getPathSegments();
					ProductDetailActivity.startThisActivity(mActivity, uri.getHost(), segments.get(0),"simple");
				}
			}
		});

		((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((LinearLayout) object);
	}
}
