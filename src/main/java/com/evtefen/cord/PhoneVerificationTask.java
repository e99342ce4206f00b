/*
 * Runnable that advances the phone-change flow on ChangePhoneActivity, either after successful
 * initialization or by switching to SMS.
 */
package com.evtefen.cord;

public final class PhoneVerificationTask implements Runnable {
    public final ChangePhoneActivity activity;
    public final int selector;

    public PhoneVerificationTask(ChangePhoneActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Selector 0 handles init success; any other value switches to SMS.
        switch (this.selector) {
            case 0:
                ChangePhoneActivity.handleInitSuccess(this.activity);
                return;
            default:
                ChangePhoneActivity.handleSwitchToSms(this.activity);
                return;
        }
    }
}
