/*
 * Shows one list, either categories or manufacturers, inside the filter dialog and records what
 * the user picks. newInstance turns the items into JSON in the arguments together with the mode,
 * onCreate parses them back, and onCreateView pre-checks rows from the static filter fields on
 * DialogFilterRootFragment. In category mode a tap is passed to the listener, which stores it and
 * goes back to the menu. In brand mode each tap is written straight into the static
 * FILTER_BRAND_ID and FILTER_BRAND_NAME lists and the listener is never called.
 */
package com.talrilix.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.IconTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrilix.android.R;
import com.talrilix.android.daos.ProductListInfoItemDao;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Works in one of two modes chosen at creation: single choice over categories or multiple choice
 * over manufacturers.
 */
public class DialogFilterCatBrandFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PROD_LIST_INFO = "param1";
    private static final String ARG_TYPE = "param2";

    private List<ProductListInfoItemDao> mDataList;
    /**
     * Holds MODE_FILTERCAT or MODE_FILTERBRAND. Any other value gets multiple choice and brand
     * click handling, but getView hides the check icons.
     */
    private int mType;

    private String mCurrFilter;

    private ListView listView;

    public interface OnFragmentFilterChooseListener {
        void onFragmentFilterChooseInteraction(int type, Object selectedData);
    }

    /**
     * Only category mode calls this, once per tap.
     */
    private OnFragmentFilterChooseListener mListener;

    public DialogFilterCatBrandFragment() {
        // Required empty public constructor
    }

    /**
     * The items are stored as a JSON string, so onCreate builds a new list from it and the objects
     * passed in are never the ones this fragment holds.
     */
    public static DialogFilterCatBrandFragment newInstance(int type, List<ProductListInfoItemDao> dataList, OnFragmentFilterChooseListener fragmentListener) {
        DialogFilterCatBrandFragment fragment = new DialogFilterCatBrandFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putInt(ARG_TYPE, type);
        Gson gson = new Gson();
        String json = gson.toJson(dataList);
        args.putString(ARG_PROD_LIST_INFO, json);
        fragment.setOnFragmentListener(fragmentListener);
        return fragment;
    }

    private void setOnFragmentListener(OnFragmentFilterChooseListener fragmentListener) {
        mListener = fragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_TYPE);
            String json = getArguments().getString(ARG_PROD_LIST_INFO);
            // The anonymous TypeToken subclass keeps the generic element type at runtime. Without
            // it Gson could not know to build ProductListInfoItemDao objects for the list entries.
            Type collectionType = new TypeToken<List<ProductListInfoItemDao>>() {
            }.getType();
            mDataList = new Gson().fromJson(json, collectionType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_dialog_filter_catbrand, container, false);

        listView = (ListView) v.findViewById(R.id.list);

        // The adapter reads mDataList, so onCreate must already have parsed the arguments by this
        // point.
        listView.setAdapter(new MyAdapter());

        listView.setOnItemClickListener(this);

        // Category mode checks only the first row whose id equals FILTER_CAT_ID. If no row has
        // that id, no row starts checked.
        if (mType == DialogFilterRootFragment.MODE_FILTERCAT) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            for (int i = 0; i < mDataList.size(); i++) {
                if (mDataList.get(i).getId() == DialogFilterRootFragment.FILTER_CAT_ID) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        } else {
            // Brand mode checks every row whose id is in FILTER_BRAND_ID. For example, ids [3, 7]
            // check the rows with ids 3 and 7, wherever those rows sit.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            for (int i = 0; i < mDataList.size(); i++) {
                if (DialogFilterRootFragment.FILTER_BRAND_ID.contains(mDataList.get(i).getId())) {
                    listView.setItemChecked(i, true);
                }
            }
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes mDataList directly, because the adapter shows the rows in list order.
        ProductListInfoItemDao item = mDataList.get(position);
        if (mType == DialogFilterRootFragment.MODE_FILTERCAT) {
            mListener.onFragmentFilterChooseInteraction(mType, item);
        } else {
            listView.setItemChecked(position, listView.isItemChecked(position));
            // In multiple-choice mode the ListView toggles the row before it calls onItemClick. An
            // unchecked row here therefore means the user has just deselected it.
            if (!listView.isItemChecked(position)) {
                // Finds the id by value and then removes it by its index. The break means a
                // duplicate id would leave its other copies in place.
                for (int i = 0; i < DialogFilterRootFragment.FILTER_BRAND_ID.size(); i++) {
                    int brandId = DialogFilterRootFragment.FILTER_BRAND_ID.get(i);
                    if (brandId == item.getId()) {
                        // remove(int) removes the id by index, not by Integer value. The names are
                        // kept in manufacturer order, so the name is removed by value.
                        DialogFilterRootFragment.FILTER_BRAND_ID.remove(i);
                        DialogFilterRootFragment.FILTER_BRAND_NAME.remove(item.getName());
                        break;
                    }
                }
            } else {
                // Both lists are appended together so they keep the same length.
                DialogFilterRootFragment.FILTER_BRAND_ID.add(item.getId());
                DialogFilterRootFragment.FILTER_BRAND_NAME.add(item.getName());
            }
        }
    }

    /**
     * Every call reads mDataList, so getCount is 0 only when the parsed list is empty.
     */
    private class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mLayoutInflater;

        public MyAdapter()
        {
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount()
        {
            return mDataList.size();
        }

        @Override
        public ProductListInfoItemDao getItem(int position)
        {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Uses the item's own id as the row id, not its position.
            return mDataList.get(position).getId();
        }

        /**
         * Reuses convertView when the ListView passes one in. Otherwise it inflates a new row,
         * then rebinds the name and the icon each time.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View vRoot = convertView;
            if (vRoot == null)
            {
                vRoot = mLayoutInflater.inflate(R.layout.row_filter_cat, parent, false);
            }

            TextView tvName = (TextView) vRoot.findViewById(R.id.tv_filter_name);
            IconTextView ivIconSelected = (IconTextView) vRoot.findViewById(R.id.iv_ic_selected);

            ProductListInfoItemDao item = getItem(position);
            tvName.setText(item.getName());

            if (mType == DialogFilterRootFragment.MODE_FILTERBRAND) {
                ivIconSelected.setVisibility(View.VISIBLE);
                // The cast works because this adapter is attached only to the ListView in
                // onCreateView. The icon follows that ListView's checked state: an orange check
                // square when checked, a black empty square otherwise.
                if (((ListView) parent).isItemChecked(position)) {
                    ivIconSelected.setText("{fa_check-square}");
                    ivIconSelected.setTextColor(getResources().getColor(R.color.orange));
                } else {
                    ivIconSelected.setText("{fa_square-o}");
                    ivIconSelected.setTextColor(getResources().getColor(R.color.black));
                }
            } else {
                // Category rows show no icon at all.
                ivIconSelected.setVisibility(View.GONE);
            }
            return vRoot;
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public View vRoot;
        public TextView tvName;
        public ViewHolder(View itemView) {
            super(itemView);
            vRoot = itemView;
            tvName = (TextView) itemView.findViewById(R.id.tv_filter_name);
        }
    }
}
