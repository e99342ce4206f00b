/*
 * Forwards a click and its View to one of two static ChangePhoneActivity handlers, picked by the
 * selector given at construction.
 */
package com.evtefen.cord;

import android.view.View;

public final class ChangePhoneClickListener implements View.OnClickListener {
    public final ChangePhoneActivity activity;
    public final int selector;

    public ChangePhoneClickListener(ChangePhoneActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 goes back; any other value starts verification.
        switch (this.selector) {
            case 0:
                ChangePhoneActivity.onBackClick(this.activity, view);
                return;
            default:
                ChangePhoneActivity.onVerifyClick(this.activity, view);
                return;
        }
    }
}
