/*
 * Carries an AccountDeactivationActivity and a Throwable, and on run delivers the error to the
 * cancel, status or submit failure handler chosen at construction.
 */
package com.evtefen.cord;

public final class DeactivationErrorTask implements Runnable {
    public final AccountDeactivationActivity activity;
    public final Throwable error;
    public final int selector;

    public DeactivationErrorTask(AccountDeactivationActivity activity, Throwable error, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        // Selector 0 is cancel and 1 is status; every other value goes to submit. Each branch
        // receives the same activity and error unchanged.
        switch (this.selector) {
            case 0:
                AccountDeactivationActivity.onCancelFailed(this.activity, this.error);
                return;
            case 1:
                AccountDeactivationActivity.onStatusFailed(this.activity, this.error);
                return;
            default:
                AccountDeactivationActivity.onSubmitFailed(this.activity, this.error);
                return;
        }
    }
}
