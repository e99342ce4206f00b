/*
 * Holds a Context and, when run, calls one of four static handlers picked by selector; three of
 * them need the context to be a specific activity class.
 */
package com.evtefen.cord;

import android.content.Context;

public final class ContextTaskRunnable implements Runnable {
    public final Context context;
    public final int selector;

    public ContextTaskRunnable(Context context, int selector) {
        this.selector = selector;
        this.context = context;
    }

    @Override
    public final void run() {
        // Cases 0, 1 and the default cast the context, so the selector must match its concrete
        // class or run throws ClassCastException; case 2 takes any Context.
        switch (this.selector) {
            case 0:
                AccountDeactivationActivity.onCancelSucceeded((AccountDeactivationActivity) this.context);
                return;
            case 1:
                MainNewActivity.runDelayedUpdateCheck((MainNewActivity) this.context);
                return;
            case 2:
                PrivacyPolicyManager.exitApp(this.context);
                return;
            default:
                SplashActivity.proceedToMain((SplashActivity) this.context);
                return;
        }
    }
}
