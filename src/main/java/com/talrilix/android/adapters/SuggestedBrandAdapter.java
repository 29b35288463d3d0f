package com.talrilix.android.adapters;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.talrilix.android.MainActivity;
import com.talrilix.android.R;
import com.talrilix.android.daos.SuggestedBrandDao;
import com.talrilix.android.listener.OnChangeMainActivityFragment;

import java.util.List;

/**
 * Shows brand logos with no header, so adapter positions match list indices directly. A tap does
 * not call the stored listener; it sends a local broadcast.
 */
public class SuggestedBrandAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private List<SuggestedBrandDao> mData;
  private OnChangeMainActivityFragment mOnChangeMainActivityFragment;
  private MainActivity mActivity;

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView mIvLogo;
    public View mRootView;

    public ViewHolder(View v) {
      super(v);
      mRootView = v;
      mIvLogo = (ImageView) v.findViewById(R.id.iv_logo);
    }
  }

  public SuggestedBrandAdapter(MainActivity activity, List<SuggestedBrandDao> data, OnChangeMainActivityFragment onChangeMainActivityFragment) {
    mActivity = activity;
    mData  = data;
    mOnChangeMainActivityFragment = onChangeMainActivityFragment;
  }

  // Create new views (invoked by the layout manager)
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.row_suggested_brand, parent, false);

    ViewHolder vh = new ViewHolder(v);
    return vh;
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
    final ViewHolder vh = (ViewHolder) _holder;

    //- get element from your dataset at this position
    final SuggestedBrandDao item = mData.get(position);

    AQuery aq = new AQuery(vh.mRootView);
    // Uses AQuery with memory and file caching, a target width of 150 px for downsampling, and no
    // fallback image (0).
    aq.id(vh.mIvLogo).image(item.getImage(), true, true, 150, 0);
    vh.mIvLogo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The action string and the "catId" and "catName" extras must match the registered
        // receiver. Renaming any of them stops delivery without an error. The id is sent as a
        // String.
        Intent intent = new Intent("change_main_act_fragment");
        intent.putExtra("catId", item.getId() + "");
        intent.putExtra("catName", item.getName());
        // LocalBroadcastManager delivers only to receivers inside this app process.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
      }
    });
  }

  // Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    return mData.size();
  }
}
