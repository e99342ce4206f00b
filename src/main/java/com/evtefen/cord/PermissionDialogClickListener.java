/*
 * Routes clicks on a permission prompt to PermissionManager's confirm or cancel handler, giving
 * both the same platform AlertDialog and Kotlin Function0 callback.
 */
package com.evtefen.cord;

import android.app.AlertDialog;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class PermissionDialogClickListener implements View.OnClickListener {
    public final Function0 callback;
    public final AlertDialog dialog;
    public final int selector;

    public PermissionDialogClickListener(AlertDialog dialog, Function0 callback, int selector) {
        this.selector = selector;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 confirms; every other value cancels.
        switch (this.selector) {
            case 0:
                PermissionManager.onConfirmClick(this.dialog, this.callback, view);
                return;
            default:
                PermissionManager.onCancelClick(this.dialog, this.callback, view);
                return;
        }
    }
}
