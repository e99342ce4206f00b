/*
 * Counterpart of the error task that carries an Exception instead of a Throwable and, when run,
 * hands it to the cancel, status or submit crash handler of AccountDeactivationActivity.
 */
package com.evtefen.cord;

public final class DeactivationExceptionTask implements Runnable {
    public final AccountDeactivationActivity activity;
    public final Exception exception;
    public final int selector;

    public DeactivationExceptionTask(AccountDeactivationActivity activity, Exception exception, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.exception = exception;
    }

    @Override
    public final void run() {
        // Selector 0 maps to cancel and 1 to status; all other values, including out-of-range
        // ones, reach the submit crash handler.
        switch (this.selector) {
            case 0:
                AccountDeactivationActivity.onCancelCrashed(this.activity, this.exception);
                return;
            case 1:
                AccountDeactivationActivity.onStatusCrashed(this.activity, this.exception);
                return;
            default:
                AccountDeactivationActivity.onSubmitCrashed(this.activity, this.exception);
                return;
        }
    }
}
