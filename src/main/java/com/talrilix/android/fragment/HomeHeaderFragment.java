/*
 * Builds the home header, a slideshow pager with a dot indicator, a horizontal row of suggested
 * brands and a button that opens the category screen. Each onCreateView sizes the pager from the
 * screen width and sends one batched call with two methods; the callback reads result[0] as the
 * slideshow and result[1] as the brands, matching the order they were sent. The listener given
 * through setOnChangeMainActivityFragment is passed into both adapters, so it must be set before
 * that callback runs. onAttach requires the host to be a MainActivity.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.talrilix.android.MainActivity;
import com.talrilix.android.R;
import com.talrilix.android.ShopByCategoryActivity;
import com.talrilix.android.adapters.HomePagerAdapter;
import com.talrilix.android.adapters.SuggestedBrandAdapter;
import com.talrilix.android.daos.SlideshowApiDao;
import com.talrilix.android.daos.SuggestedBrandDao;
import com.talrilix.android.listener.OnChangeMainActivityFragment;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class HomeHeaderFragment extends Fragment {

    private MainActivity mActivity;
    public ViewPager mViewPager;
    /**
     * Not set by this class itself; a null value here is passed on to both adapters as is.
     */
    private OnChangeMainActivityFragment mOnChangeMainActivityFragment;
    private HomePagerAdapter mHomePagerAdapter;
    private CircleIndicator mCircleIndicator;
    /**
     * The pager adapter gets this list object, so it is cleared and refilled rather than replaced.
     */
    private List<SlideshowApiDao.ImageDao> homeSlideshowImages = new ArrayList<>();

    private RecyclerView mRvSuggestedBrand;
    private SuggestedBrandAdapter mSuggestedBrandAdapter;
    private List<SuggestedBrandDao> mSuggestedBrandData = new ArrayList<>();

    private ApiHelper apiHelper;

    /**
     * Only affects adapters created after it is called, because the value is read when the
     * slideshow and brand adapters are built.
     */
    public void setOnChangeMainActivityFragment(OnChangeMainActivityFragment onChangeMainActivityFragment) {
        mOnChangeMainActivityFragment = onChangeMainActivityFragment;
    }

    public HomeHeaderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home_header, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        mCircleIndicator = (CircleIndicator) rootView.findViewById(R.id.indicator);

        mRvSuggestedBrand = (RecyclerView) rootView.findViewById(R.id.rv_suggested_brand);

        rootView.findViewById(R.id.btn_shopbycat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShopByCategoryActivity.startThisActivity(mActivity);
            }
        });

        // Keeps the pager height at 348/746 of the screen width using integer division; for a
        // width of 1080 pixels, 1080 * 348 = 375840 and 375840 / 746 = 503.
        int targetHeight = getResources().getDisplayMetrics().widthPixels * 348 / 746;
        // Replaces any layout params from the XML, so the width becomes match-parent and the
        // height becomes the computed value.
        mViewPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mRvSuggestedBrand.setLayoutManager(mLayoutManager);
        // Created on every view creation, so each new view triggers a fresh request.
        apiHelper = new ApiHelper(mActivity, onApiCallback);
        callApi();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    private void callApi(){
        // The order of these two calls fixes the order of the result array the callback reads.
        apiHelper.call(new MageXmlRpc[]{
                new MageXmlRpc("customapi_slideshows.lists", new Object[]{}),
                new MageXmlRpc("customapi_pages.brandgallery", new Object[]{})
        });
    }
    private ApiHelper.OnApiCallback onApiCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {

        }

        @Override
        public void onSuccess(Object[] result) {
            // slideshows
            SlideshowApiDao slideshowApiDao = SlideshowApiDao.parseFromObj(result[0], SlideshowApiDao.class);
            // A fault response skips both the slideshow and the brands, so brands are not shown
            // either.
            if(!slideshowApiDao.isFault()){
                // A static field, set before the adapter is built, so that every HomePagerAdapter
                // uses this base URL.
                HomePagerAdapter.baseUrl = slideshowApiDao.getSlideshow_baseurl();
                homeSlideshowImages.clear();
                homeSlideshowImages.addAll(slideshowApiDao.getImages());

                // A new adapter is made on each success, so a reload replaces the pager's previous
                // adapter.
                mHomePagerAdapter = new HomePagerAdapter(mActivity, homeSlideshowImages,mOnChangeMainActivityFragment);
                mViewPager.setAdapter(mHomePagerAdapter);
                // The indicator is bound after the adapter is set so it can count the pages.
                mCircleIndicator.setViewPager(mViewPager);

                // suggested brands
                mSuggestedBrandData.clear();
                // Cleared before adding so a repeated success does not duplicate brands.
                mSuggestedBrandData.addAll(Utils.<SuggestedBrandDao>parseListFromObj(result[1], new TypeToken<List<SuggestedBrandDao>>() {}));
                mSuggestedBrandAdapter = new SuggestedBrandAdapter(mActivity, mSuggestedBrandData, mOnChangeMainActivityFragment);
                mRvSuggestedBrand.setAdapter(mSuggestedBrandAdapter);
            }
        }

        @Override
        public void onError(String errorMessage) {
            // Only a toast is shown; views whose adapters were not yet set stay empty.
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    };
}
