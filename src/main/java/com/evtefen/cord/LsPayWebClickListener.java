/*
 * Dispatches clicks on the payment web screen to one of four static LsPayWebActivity handlers,
 * picked by the selector stored at construction.
 */
package com.evtefen.cord;

import android.view.View;

public final class LsPayWebClickListener implements View.OnClickListener {
    public final LsPayWebActivity activity;
    public final int selector;

    public LsPayWebClickListener(LsPayWebActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 is back, 1 cancel and 2 complete; any remaining value, including negatives,
        // triggers retry.
        switch (this.selector) {
            case 0:
                LsPayWebActivity.onBackClick(this.activity, view);
                return;
            case 1:
                LsPayWebActivity.onCancelClick(this.activity, view);
                return;
            case 2:
                LsPayWebActivity.onCompleteClick(this.activity, view);
                return;
            default:
                LsPayWebActivity.onRetryClick(this.activity, view);
                return;
        }
    }
}
