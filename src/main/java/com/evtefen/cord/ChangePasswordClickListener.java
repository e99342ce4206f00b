/*
 * Forwards a click and its View to one of two static ChangePasswordActivity handlers, chosen by
 * the selector fixed at construction.
 */
package com.evtefen.cord;

import android.view.View;

public final class ChangePasswordClickListener implements View.OnClickListener {
    public final ChangePasswordActivity activity;
    public final int selector;

    public ChangePasswordClickListener(ChangePasswordActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 means back; every other value, not only 1, reaches the confirm handler.
        switch (this.selector) {
            case 0:
                ChangePasswordActivity.onBackClick(this.activity, view);
                return;
            default:
                ChangePasswordActivity.onConfirmClick(this.activity, view);
                return;
        }
    }
}
