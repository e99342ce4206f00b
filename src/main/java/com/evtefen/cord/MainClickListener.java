/*
 * Sends a click to MainActivity's finish or settings handler depending on the selector.
 */
package com.evtefen.cord;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int selector;

    public MainClickListener(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 finishes the activity; any other value opens settings.
        switch (this.selector) {
            case 0:
                MainActivity.finishActivity(this.activity, view);
                return;
            default:
                MainActivity.openSettings(this.activity, view);
                return;
        }
    }
}
