package com.talrilix.android.listener;

/**
 * type 0 home, 1 a category's products, 2 wishlist, 3 account.
 */
public interface OnChangeMainActivityFragment {
    void onChangeMainActivityFragment(int type, int categoryId, String title);
}
