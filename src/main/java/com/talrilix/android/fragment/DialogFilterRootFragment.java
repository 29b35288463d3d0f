/*
 * Bottom-docked dialog that hosts the sort and filter pages as child fragments and owns the state
 * they edit. The current choices live in public static fields. onCreate seeds these fields from
 * the arguments, and the menu, sort and category/brand pages read and write them directly. onApply
 * takes no arguments, so the caller can reach the chosen values only through these statics. mode
 * records which page is showing, and it decides the title, whether Apply is visible and what the
 * back button does. Each page replaces the contents of R.id.dialog_container.
 */
package com.talrilix.android.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrilix.android.R;
import com.talrilix.android.daos.ProductListInfoApiDao;
import com.talrilix.android.daos.ProductListInfoItemDao;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DialogFilterRootFragment extends DialogFragment implements DialogFilterMenuFragment.OnFragmentInteractionListener, View.OnClickListener, DialogFilterSortFragment.OnFragmentSortChooseListener, DialogFilterCatBrandFragment.OnFragmentFilterChooseListener {

    public interface OnSortFilterApplyListener {
        void onApply();
    }

    private static final String ARG_PROD_LIST_INFO = "param1";
    private static final String ARG_CURR_SORT_ATTR = "param2";
    private static final String ARG_CURR_SORT_BY = "param3";
    private static final String ARG_CURR_FILTER_CAT_ID = "param4";
    private static final String ARG_CURR_FILTER_BRAND_ID = "param5";

    /**
     * These fields are static, so they outlive a single dialog. A field keeps its last value until
     * onCreate or a page assigns it again.
     */
    public static String SORT_ATTR = "name";
    public static String SORT_TEXT = "A ke Z";
    public static String SORT_BY = "asc";
    public static String FILTER_CAT_NAME = "Semua Kategori";
    public static int FILTER_CAT_ID = 0;
    public static List<String> FILTER_BRAND_NAME = new ArrayList<>();
    public static List<Integer> FILTER_BRAND_ID = new ArrayList<>();

    /**
     * The mode values also serve as the type codes passed between the menu and page fragments.
     * MODE_MENU is 0 and is used only inside this class.
     */
    public static int MODE_SORT = 1;
    public static int MODE_FILTERCAT = 2;
    public static int MODE_FILTERBRAND = 3;
    private static int MODE_MENU = 0;

    private int mode = MODE_MENU;

    private TextView tvTitle;
    private TextView tvBack;
    private TextView tvApply;

    private ProductListInfoApiDao productListInfoApiDao;

    private OnSortFilterApplyListener mListener;

    public DialogFilterRootFragment() {
        // Required empty public constructor
    }

    /**
     * The product info and the brand id list are stored as JSON strings. The sort strings and the
     * category id are stored as plain values.
     */
    public static DialogFilterRootFragment newInstance(String currSortAttr, String currSortBy, int currFilterCatId, List<Integer> currFilterBrandId, ProductListInfoApiDao productListInfoApiDao, OnSortFilterApplyListener listener) {
        DialogFilterRootFragment fragment = new DialogFilterRootFragment();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        String json = gson.toJson(productListInfoApiDao);
        args.putString(ARG_PROD_LIST_INFO, json);
        args.putString(ARG_CURR_SORT_ATTR, currSortAttr);
        args.putString(ARG_CURR_SORT_BY, currSortBy);
        args.putInt(ARG_CURR_FILTER_CAT_ID, currFilterCatId);
        json = gson.toJson(currFilterBrandId);
        args.putString(ARG_CURR_FILTER_BRAND_ID, json);
        fragment.setArguments(args);
        fragment.setOnSortFilterApplyListener(listener);
        return fragment;
    }

    /**
     * Does nothing until onCreateView has set the header views. Apply is visible only on the menu
     * page.
     */
    private void initTopButton() {
        if (tvApply != null) {
            if (mode == MODE_MENU) {
                tvApply.setVisibility(View.VISIBLE);
                tvTitle.setText("SORT & FILTER");
            } else if (mode == MODE_SORT) {
                tvApply.setVisibility(View.INVISIBLE);
                tvTitle.setText("SORT");
            } else if (mode == MODE_FILTERCAT) {
                tvApply.setVisibility(View.INVISIBLE);
                tvTitle.setText("FILTER KATEGORI");
            } else if (mode == MODE_FILTERBRAND) {
                tvApply.setVisibility(View.INVISIBLE);
                tvTitle.setText("FILTER BRAND");
            }
        }
    }

    public void setOnSortFilterApplyListener(OnSortFilterApplyListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates has no listener set; the list that shows it is the one.
        if (mListener == null) mListener = (OnSortFilterApplyListener) getParentFragment();
        if (getArguments() != null) {
            String json = getArguments().getString(ARG_PROD_LIST_INFO);
            productListInfoApiDao = new Gson().fromJson(json, ProductListInfoApiDao.class);
            SORT_ATTR = getArguments().getString(ARG_CURR_SORT_ATTR);
            SORT_BY = getArguments().getString(ARG_CURR_SORT_BY);
            // The label comes from the pair of sort values. SORT_ATTR "name" gives the alphabet
            // label whatever SORT_BY is. Otherwise "asc" gives price ascending and anything else
            // gives price descending. For example, ("price", "desc") gives sort_price_desc.
            SORT_TEXT = getString(SORT_ATTR.equals("name") ? R.string.sort_alphabet
                    : SORT_BY.equals("asc") ? R.string.sort_price_asc : R.string.sort_price_desc);
            FILTER_CAT_ID = getArguments().getInt(ARG_CURR_FILTER_CAT_ID);
            String jsonBrand = getArguments().getString(ARG_CURR_FILTER_BRAND_ID);
            Type collectionType = new TypeToken<List<Integer>>() {
            }.getType();
            // Replaces FILTER_BRAND_ID with a new list parsed from JSON. The brand page edits this
            // list, not the one the caller passed in.
            FILTER_BRAND_ID = new Gson().fromJson(jsonBrand, collectionType);

            // Looks up the name for FILTER_CAT_ID and takes the first match. If no category has
            // that id, FILTER_CAT_NAME keeps its previous value.
            for (int i = 0; i < productListInfoApiDao.getCategories().size(); i++) {
                if (productListInfoApiDao.getCategories().get(i).getId() == FILTER_CAT_ID) {
                    FILTER_CAT_NAME = productListInfoApiDao.getCategories().get(i).getName();
                    break;
                }
            }

            // Names are rebuilt in manufacturer order, not id order. For example, ids [7, 3] with
            // manufacturer 3 listed first give the name of 3 and then the name of 7.
            FILTER_BRAND_NAME.clear();
            for (int i = 0; i < productListInfoApiDao.getManufacturer().size(); i++) {
                if (FILTER_BRAND_ID.contains(productListInfoApiDao.getManufacturer().get(i).getId())) {
                    FILTER_BRAND_NAME.add(productListInfoApiDao.getManufacturer().get(i).getName());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_filter_layout, container, false);
        tvApply = (TextView) v.findViewById(R.id.btn_filter_apply);
        tvBack = (TextView) v.findViewById(R.id.btn_filter_back);
        tvTitle = (TextView) v.findViewById(R.id.tv_filter_title);
        tvApply.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.setCancelable(true);
        Window window = dlg.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features must be requested before the dialog's content is set, which is why this
        // comes here, before any content exists.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams wlp = window.getAttributes();
        // Full width and content height, docked at the bottom of the screen.
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

        // Every dialog opens on the menu page.
        goToMenuFragment();

        return dlg;
    }

    @Override
    public void onFragmentMenuInteraction(int type) {
        // The transaction runs only when it is committed. mode and the header are updated before
        // that, so the title changes together with the swap. A type other than the three modes
        // adds no page but still changes mode.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (type == MODE_SORT) {
            fragmentTransaction.replace(R.id.dialog_container, DialogFilterSortFragment.newInstance(this));
        } else if (type == MODE_FILTERCAT) {
            fragmentTransaction.replace(R.id.dialog_container, DialogFilterCatBrandFragment.newInstance(MODE_FILTERCAT, productListInfoApiDao.getCategories(), this));
        } else if (type == MODE_FILTERBRAND) {
            fragmentTransaction.replace(R.id.dialog_container, DialogFilterCatBrandFragment.newInstance(MODE_FILTERBRAND, productListInfoApiDao.getManufacturer(), this));
        }
        mode = type;
        initTopButton();
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Dismisses first and then tells the caller to apply the static values.
            case R.id.btn_filter_apply:
                this.getDialog().dismiss();
                this.mListener.onApply();
                break;
            case R.id.btn_filter_back:
                // On the menu page, back closes the dialog. On any other page it returns to the
                // menu. Brand choices were already written to the statics, so they stay.
                if (mode == MODE_MENU) {
                    this.getDialog().dismiss();
                } else {
                    this.goToMenuFragment();
                }
                break;
        }
    }

    @Override
    public void onFragmentSortChooseInteraction(int type) {
        if (type == DialogFilterSortFragment.TYPE_SORT_PRICE_ASC) {
            SORT_ATTR = "price";
            SORT_BY = "asc";
            SORT_TEXT = "Harga rendah ke tinggi";
        } else if (type == DialogFilterSortFragment.TYPE_SORT_PRICE_DESC) {
            SORT_ATTR = "price";
            SORT_BY = "desc";
            SORT_TEXT = "Harga tinggi ke rendah";
        } else if (type == DialogFilterSortFragment.TYPE_SORT_ATOZ) {
            SORT_ATTR = "name";
            SORT_BY = "asc";
            SORT_TEXT = "A ke Z";
        }
        goToMenuFragment();
    }

    /**
     * Always makes a new menu fragment, so its labels are read again from the statics.
     */
    private void goToMenuFragment() {
        mode = MODE_MENU;
        initTopButton();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.dialog_container, DialogFilterMenuFragment.newInstance(this));
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentFilterChooseInteraction(int type, Object selectedData) {
        if (type == MODE_FILTERCAT) {
            ProductListInfoItemDao item = (ProductListInfoItemDao) selectedData;
            FILTER_CAT_NAME = item.getName();
            FILTER_CAT_ID = item.getId();
        } else if (type == MODE_FILTERBRAND) {

        }
        goToMenuFragment();
    }


}
