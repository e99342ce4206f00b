/*
 * Dispatches clicks on the registration screen to one of five static RegisterActivity handlers,
 * picked by the selector given at construction.
 */
package com.evtefen.cord;

import android.view.View;

public final class RegisterClickListener implements View.OnClickListener {
    public final RegisterActivity activity;
    public final int selector;

    public RegisterClickListener(RegisterActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 is back, 1 requests a verification code, 2 registers and 3 opens the user
        // agreement; any other value opens the privacy policy.
        switch (this.selector) {
            case 0:
                RegisterActivity.onBackClick(this.activity, view);
                return;
            case 1:
                RegisterActivity.onGetVerifyCodeClick(this.activity, view);
                return;
            case 2:
                RegisterActivity.onRegisterClick(this.activity, view);
                return;
            case 3:
                RegisterActivity.onUserAgreementClick(this.activity, view);
                return;
            default:
                RegisterActivity.onPrivacyPolicyClick(this.activity, view);
                return;
        }
    }
}
