/*
 * Runnable that reports a payment result through LsPayWebActivity's nested PayJsInterface.
 */
package com.evtefen.cord;

public final class PayJsTask implements Runnable {
    public final LsPayWebActivity activity;
    public final int selector;

    public PayJsTask(LsPayWebActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only selector 0 reports failure; any other value reports success.
        switch (this.selector) {
            case 0:
                LsPayWebActivity.PayJsInterface.invokePayFail(this.activity);
                return;
            default:
                LsPayWebActivity.PayJsInterface.invokePaySuccess(this.activity);
                return;
        }
    }
}
