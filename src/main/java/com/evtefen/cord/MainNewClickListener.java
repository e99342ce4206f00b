/*
 * Dispatches clicks on the main screen to one of six static MainNewActivity handlers, selected by
 * the integer fixed at construction, each receiving the clicked View.
 */
package com.evtefen.cord;

import android.view.View;

public final class MainNewClickListener implements View.OnClickListener {
    public final MainNewActivity activity;
    public final int selector;

    public MainNewClickListener(MainNewActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selectors 0 to 4 map to message, settings, user info, start detection and VIP in that
        // order; 5 or any other value opens help.
        switch (this.selector) {
            case 0:
                MainNewActivity.onMessageClick(this.activity, view);
                return;
            case 1:
                MainNewActivity.onSettingsClick(this.activity, view);
                return;
            case 2:
                MainNewActivity.onUserInfoClick(this.activity, view);
                return;
            case 3:
                MainNewActivity.onStartDetectClick(this.activity, view);
                return;
            case 4:
                MainNewActivity.onVipClick(this.activity, view);
                return;
            default:
                MainNewActivity.onHelpClick(this.activity, view);
                return;
        }
    }
}
