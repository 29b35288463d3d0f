package com.talrilix.android.listener;

/**
 * Checkout steps: 1 with the address id, 2 with the payment code, its title and the store-credit
 * flag, 3 with nothing.
 */
public interface OnNextButtonClickListener {
    void onNextClick(int step, Object... data);
}
