package com.evtefen.cord;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import kotlin.jvm.functions.Function0;

/**
 * target holds the stored dialog or text field, not the clicked View that onClick receives.
 */
public final class ConfirmDialogClickListener implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final int selector;
    public final KeyEvent.Callback target;

    public ConfirmDialogClickListener(KeyEvent.Callback target, Object first, Object second, int selector) {
        this.selector = selector;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                PrivacyPolicyManager.onDeclineClicked((AlertDialog) this.target, (Function0) this.first, (Context) this.second, view);
                return;
            // Here target must be an EditText, first the activity, and second an appcompat
            // AlertDialog.
            default:
                UserCenterActivity.onEmailSubmit((EditText) this.target, (UserCenterActivity) this.first, (androidx.appcompat.app.AlertDialog) this.second, view);
                return;
        }
    }
}
