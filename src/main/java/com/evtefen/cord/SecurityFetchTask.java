/*
 * Runnable that updates SecurityActivity, either refreshing the user display or showing a
 * session-expired toast.
 */
package com.evtefen.cord;

public final class SecurityFetchTask implements Runnable {
    public final SecurityActivity activity;
    public final int selector;

    public SecurityFetchTask(SecurityActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Selector 0 refreshes; every other value shows the toast.
        switch (this.selector) {
            case 0:
                SecurityActivity.refreshUserDisplay(this.activity);
                return;
            default:
                SecurityActivity.showSessionExpiredToast(this.activity);
                return;
        }
    }
}
