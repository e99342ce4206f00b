/*
 * Runnable with two untyped slots whose meaning depends on the selector; when run, it casts both
 * slots to the parameter types of the chosen static handler and calls it.
 */
package com.evtefen.cord;

import android.app.Activity;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class MultiTaskRunnable implements Runnable {
    /**
     * The class of first and second is set by the selector, so a task built with mismatched values
     * fails only when run, with ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final int selector;

    public MultiTaskRunnable(int selector, Object first, Object second) {
        this.selector = selector;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                AccountDeactivationActivity.onStatusLoaded((AccountDeactivationActivity) this.first, (DeactivationStatus) this.second);
                return;
            case 1:
                AccountDeactivationActivity.onSubmitSucceeded((AccountDeactivationActivity) this.first, (DeactivationResponse) this.second);
                return;
            case 2:
                ChangePhoneActivity.handleChangeSuccess((ChangePhoneActivity) this.first, (String) this.second);
                return;
            // Argument order is reversed here: first holds the Throwable and second the activity,
            // while cases 2 and 4 put the activity first.
            case 3:
                ChangePhoneActivity.handleChangeFailure((Throwable) this.first, (ChangePhoneActivity) this.second);
                return;
            case 4:
                ChangePhoneActivity.handleChangeException((ChangePhoneActivity) this.first, (Exception) this.second);
                return;
            case 5:
                FusionAuthManager.startSmsLoginAfterInit((FusionAuthManager) this.first, (Activity) this.second);
                return;
            case 6:
                InitFusionAuthCallback.showLoginFailure((LoginActivity) this.first, (String) this.second);
                return;
            // Also reversed: first is the detection List and second the MainActivity.
            case 7:
                MainActivity.showDetections((List) this.first, (MainActivity) this.second);
                return;
            // Selector 8 or any other unmatched value lands here and needs a MainActivity plus a
            // Guava ListenableFuture.
            default:
                MainActivity.onCameraProviderReady((MainActivity) this.first, (ListenableFuture) this.second);
                return;
        }
    }
}
