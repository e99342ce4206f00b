/*
 * Forwards a click to CommonDialog's static confirm or cancel handler, passing the builder and the
 * dialog instance captured at construction so the handler can act on both.
 */
package com.evtefen.cord;

import android.view.View;

public final class CommonDialogClickListener implements View.OnClickListener {
    public final CommonDialog.Builder builder;
    public final CommonDialog dialog;
    public final int selector;

    public CommonDialogClickListener(CommonDialog.Builder builder, CommonDialog dialog, int selector) {
        this.selector = selector;
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 confirms; any other value falls through to cancel.
        switch (this.selector) {
            case 0:
                CommonDialog.handleConfirmClick(this.builder, this.dialog, view);
                return;
            default:
                CommonDialog.handleCancelClick(this.builder, this.dialog, view);
                return;
        }
    }
}
