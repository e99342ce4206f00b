/*
 * Routes a view click to one of three static AccountDeactivationActivity handlers, picked by the
 * action code stored at construction, passing along the activity and the clicked view.
 */
package com.evtefen.cord;

import android.view.View;

public final class AccountDeactivationClickListener implements View.OnClickListener {
    // Selects which click handler of the activity runs.
    public final int action;
    public final AccountDeactivationActivity activity;

    public AccountDeactivationClickListener(AccountDeactivationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                AccountDeactivationActivity.onBackClick(this.activity, view);
                return;
            case 1:
                AccountDeactivationActivity.onSubmitClick(this.activity, view);
                return;
            // Every code other than 0 or 1 reaches onCancelClick, so an out-of-range code still
            // triggers a handler.
            default:
                AccountDeactivationActivity.onCancelClick(this.activity, view);
                return;
        }
    }
}
