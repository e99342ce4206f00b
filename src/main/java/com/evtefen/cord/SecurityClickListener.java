package com.evtefen.cord;

import android.view.View;

/**
 * Selector 0 is back, 1 is change password, and 2 is change phone. Any other value reaches the
 * account deactivation handler, including unexpected selectors.
 */
public final class SecurityClickListener implements View.OnClickListener {
    public final SecurityActivity activity;
    public final int selector;

    public SecurityClickListener(SecurityActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                SecurityActivity.onBackClick(this.activity, view);
                return;
            case 1:
                SecurityActivity.onChangePasswordClick(this.activity, view);
                return;
            case 2:
                SecurityActivity.onChangePhoneClick(this.activity, view);
                return;
            default:
                SecurityActivity.onDeactivateAccountClick(this.activity, view);
                return;
        }
    }
}
