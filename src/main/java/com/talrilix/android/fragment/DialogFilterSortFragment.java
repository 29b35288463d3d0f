/*
 * Sort page of the filter dialog. It has three buttons, and each one reports its TYPE constant to
 * the listener. The page keeps no selection of its own: DialogFilterRootFragment maps the type to
 * its static sort fields and then returns to the menu.
 */
package com.talrilix.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrilix.android.R;

public class DialogFilterSortFragment extends Fragment implements View.OnClickListener {

    /**
     * DialogFilterRootFragment.onFragmentSortChooseInteraction compares against these values, so
     * each must stay distinct.
     */
    public static final int TYPE_SORT_PRICE_ASC = 0;
    public static final int TYPE_SORT_PRICE_DESC = 1;
    public static final int TYPE_SORT_ATOZ = 2;

    public interface OnFragmentSortChooseListener{
        void onFragmentSortChooseInteraction(int type);
    }

    private OnFragmentSortChooseListener mListener;

    private RecyclerView recyclerView;

    public DialogFilterSortFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle stays empty. The listener is set directly on the instance and is not
     * stored in the bundle.
     */
    public static DialogFilterSortFragment newInstance(OnFragmentSortChooseListener fragmentListener) {
        DialogFilterSortFragment fragment = new DialogFilterSortFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setOnFragmentListener(fragmentListener);
        return fragment;
    }

    private void setOnFragmentListener(OnFragmentSortChooseListener fragmentListener) {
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
        View v =  inflater.inflate(R.layout.fragment_dialog_filter_sort, container, false);

        // All three buttons share onClick, which tells them apart by view id.
        v.findViewById(R.id.btn_sort_price_asc).setOnClickListener(this);
        v.findViewById(R.id.btn_sort_price_desc).setOnClickListener(this);
        v.findViewById(R.id.btn_sort_price_alphabet).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Each button sends exactly one type. The alphabet button sends TYPE_SORT_ATOZ. Clicks
        // from any other view id are ignored.
        switch (v.getId()) {
            case R.id.btn_sort_price_asc:
                mListener.onFragmentSortChooseInteraction(TYPE_SORT_PRICE_ASC);
                break;
            case R.id.btn_sort_price_desc:
                mListener.onFragmentSortChooseInteraction(TYPE_SORT_PRICE_DESC);
                break;
            case R.id.btn_sort_price_alphabet:
                mListener.onFragmentSortChooseInteraction(TYPE_SORT_ATOZ);
                break;
        }
    }
}
