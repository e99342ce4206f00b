/*
 * Runnable carrying a ChangePhoneActivity and two strings, which it passes in the same order to
 * the verify-success or verify-error handler.
 */
package com.evtefen.cord;

public final class PhoneChangeTask implements Runnable {
    public final ChangePhoneActivity activity;
    public final String first;
    public final String second;
    public final int selector;

    public PhoneChangeTask(ChangePhoneActivity activity, String first, String second, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Selector 0 reports success; every other value reports an error, with both strings
        // unchanged.
        switch (this.selector) {
            case 0:
                ChangePhoneActivity.handleVerifySuccess(this.activity, this.first, this.second);
                return;
            default:
                ChangePhoneActivity.handleVerifyError(this.activity, this.first, this.second);
                return;
        }
    }
}
