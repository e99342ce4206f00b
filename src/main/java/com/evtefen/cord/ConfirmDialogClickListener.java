package com.evtefen.cord;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import kotlin.jvm.functions.Function0;

/**
 * The field named view holds the stored dialog or text field, not the clicked View. onClick's
 * parameter shadows it, so this.view and view are different objects.
 */
public final class ConfirmDialogClickListener implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final int selector;
    public final KeyEvent.Callback view;

    public ConfirmDialogClickListener(KeyEvent.Callback view, Object first, Object second, int selector) {
        this.selector = selector;
        this.view = view;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                PrivacyPolicyManager.onDeclineClicked((AlertDialog) this.view, (Function0) this.first, (Context) this.second, view);
                return;
            // Here view must be an EditText, first the activity, and second an appcompat
            // AlertDialog.
            default:
                UserCenterActivity.onEmailSubmit((EditText) this.view, (UserCenterActivity) this.first, (androidx.appcompat.app.AlertDialog) this.second, view);
                return;
        }
    }
}
