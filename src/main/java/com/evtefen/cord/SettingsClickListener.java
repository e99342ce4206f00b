/*
 * Sends clicks on the settings screen to SettingsActivity's back, detection-settings or
 * clear-cache handler according to the stored selector.
 */
package com.evtefen.cord;

import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int selector;

    public SettingsClickListener(SettingsActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 is back and 1 opens detection settings; any other value clears the cache.
        switch (this.selector) {
            case 0:
                SettingsActivity.onBackClick(this.activity, view);
                return;
            case 1:
                SettingsActivity.onDetectionSettingsClick(this.activity, view);
                return;
            default:
                SettingsActivity.onClearCacheClick(this.activity, view);
                return;
        }
    }
}
