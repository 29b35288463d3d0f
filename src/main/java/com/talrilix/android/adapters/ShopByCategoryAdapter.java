package com.talrilix.android.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrilix.android.R;
import com.talrilix.android.models.CategoryTreeDao;

import java.util.List;

/**
 * Lists categories under one header row. Adapter position 0 is the header, so category i is shown
 * at position i + 1.
 */
public class ShopByCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private List<CategoryTreeDao> mCategories;
  private AppCompatActivity mActivity;
  private String mTopCategory = "Semua Kategori";
  private OnItemClick mOnItemClick;

  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ITEM = 1;

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  public static class ViewHolder extends RecyclerView.ViewHolder {
    public TextView mTvCat;
    public View mRootView;

    public ViewHolder(View v) {
      super(v);
      mRootView = v;
      mTvCat = (TextView) v.findViewById(R.id.tv_cat);
    }
  }

  public static class HomeViewHolder extends RecyclerView.ViewHolder {
    public TextView mTvTopCategory;

    public HomeViewHolder(View v) {
      super(v);
      mTvTopCategory = (TextView) v.findViewById(R.id.tv_top_cat);
    }
  }

  public ShopByCategoryAdapter(AppCompatActivity activity, List<CategoryTreeDao> categories, OnItemClick onItemClick) {
    mActivity = activity;
    mCategories = categories;
    mOnItemClick = onItemClick;
  }

  /**
   * Only stores the text. Nothing here rebinds the header, so the new name appears only once row 0
   * is bound again.
   */
  public void setTopCatName(String name) {
    mTopCategory = name;
  }

  // Create new views (invoked by the layout manager)
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder;
    if (viewType == TYPE_ITEM) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_shop_by_cat, parent, false);
      holder = new ViewHolder(v);
    } else if (viewType == TYPE_HEADER) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_shop_by_cat_header, parent, false);
      holder = new HomeViewHolder(v);
    } else {
      // Reached only if getItemViewType returns something other than the two type constants.
      throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    return holder;
  }

  @Override
  public int getItemViewType(int position) {
    return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
  }

  public boolean isHeader(int position) {
    return position == 0;
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
    // The header check keeps position - 1 from reaching -1. Any row at position n > 0 shows
    // mCategories entry n - 1.
    if (_holder instanceof ViewHolder && !isHeader(position)) {
      final ViewHolder vh = (ViewHolder) _holder;

      //- get element from your dataset at this position
      final CategoryTreeDao item = mCategories.get(position - 1);
      vh.mTvCat.setText(item.getName());
      vh.mRootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Each bind replaces the click listener, so a recycled row always reports the category
          // bound to it last.
          mOnItemClick.onItemClick(item);
        }
      });
    } else if (_holder instanceof HomeViewHolder) {
      final HomeViewHolder vh = (HomeViewHolder) _holder;

      vh.mTvTopCategory.setText(mTopCategory);
    }
  }

  // Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    // Adds one slot for the header. An empty list still gives a count of 1, with only the header
    // shown.
    return mCategories.size() + 1;
  }

  public interface OnItemClick {
    void onItemClick(CategoryTreeDao obj);
  }
}
