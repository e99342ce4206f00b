/*
 * Runnable that, when run, switches MainActivity to its detecting state or its camera-error state.
 */
package com.evtefen.cord;

public final class MainLifecycleTask implements Runnable {
    public final MainActivity activity;
    public final int selector;

    public MainLifecycleTask(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Selector 0 shows detecting; all other values show the camera error.
        switch (this.selector) {
            case 0:
                MainActivity.showDetectingState(this.activity);
                return;
            default:
                MainActivity.showCameraError(this.activity);
                return;
        }
    }
}
