/*
 * Top page of the filter dialog, with three buttons that open the sort, category and brand pages.
 * Each button has a label for the current choice. The labels read the static fields of
 * DialogFilterRootFragment only when the view is built. The root makes a new instance every time
 * it returns to the menu, so the labels show changes made on the other pages. Clicks are passed to
 * the listener as MODE constants, and the root swaps in the matching page.
 */
package com.talrilix.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrilix.android.R;
import com.talrilix.android.utils.Utils;

public class DialogFilterMenuFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PROD_LIST_INFO = "param3";

    private OnFragmentInteractionListener mListener;

    private TextView tvSort;
    private TextView tvFilterCat;
    private TextView tvFilterBrand;

    public DialogFilterMenuFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DialogFilterMenuFragment.
     */
    public static DialogFilterMenuFragment newInstance(OnFragmentInteractionListener fragmentListener) {
        // The arguments bundle stays empty. The listener is set directly on the instance and is
        // not stored in the bundle.
        DialogFilterMenuFragment fragment = new DialogFilterMenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setOnFragmentListener(fragmentListener);
        return fragment;
    }

    private void setOnFragmentListener(OnFragmentInteractionListener fragmentListener) {
        mListener = fragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_dialog_filter_menu, container, false);

        v.findViewById(R.id.btn_sort).setOnClickListener(this);
        v.findViewById(R.id.btn_filter_cat).setOnClickListener(this);
        v.findViewById(R.id.btn_filter_brand).setOnClickListener(this);

        tvSort = (TextView) v.findViewById(R.id.tv_curr_sort);
        tvFilterCat = (TextView) v.findViewById(R.id.tv_curr_filter_cat);
        tvFilterBrand = (TextView) v.findViewById(R.id.tv_curr_filter_brand);

        // Shows the text stored by the root, not a value worked out here.
        tvSort.setText(DialogFilterRootFragment.SORT_TEXT);
        tvFilterCat.setText(DialogFilterRootFragment.FILTER_CAT_NAME);
        // Brand names are joined in the order they appear in FILTER_BRAND_NAME. For example, ["A",
        // "B"] shows "A, B". An empty list shows the "Semua Brand" label.
        if (DialogFilterRootFragment.FILTER_BRAND_NAME.size() > 0) {
            String brandName = Utils.implodeArray(DialogFilterRootFragment.FILTER_BRAND_NAME, ", ");
            tvFilterBrand.setText(brandName);
        } else {
            tvFilterBrand.setText("Semua Brand");
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The type passed is MODE_SORT, MODE_FILTERCAT or MODE_FILTERBRAND from
     * DialogFilterRootFragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentMenuInteraction(int type);
    }

    @Override
    public void onClick(View v) {
        // Each of the three buttons maps to one mode constant. Clicks from any other view id are
        // ignored.
        switch (v.getId()) {
            case R.id.btn_sort:
                mListener.onFragmentMenuInteraction(DialogFilterRootFragment.MODE_SORT);
                break;
            case R.id.btn_filter_cat:
                mListener.onFragmentMenuInteraction(DialogFilterRootFragment.MODE_FILTERCAT);
                break;
            case R.id.btn_filter_brand:
                mListener.onFragmentMenuInteraction(DialogFilterRootFragment.MODE_FILTERBRAND);
                break;
        }
    }
}
