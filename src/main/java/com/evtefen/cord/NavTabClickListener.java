/*
 * Forwards tab clicks to BottomNavigationView's static home, detect or user handler, passing the
 * navigation view captured at construction.
 */
package com.evtefen.cord;

import android.view.View;

public final class NavTabClickListener implements View.OnClickListener {
    public final BottomNavigationView navView;
    public final int selector;

    public NavTabClickListener(BottomNavigationView navView, int selector) {
        this.selector = selector;
        this.navView = navView;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 is home and 1 is detect; every other value selects the user tab.
        switch (this.selector) {
            case 0:
                BottomNavigationView.onHomeClick(this.navView, view);
                return;
            case 1:
                BottomNavigationView.onDetectClick(this.navView, view);
                return;
            default:
                BottomNavigationView.onUserClick(this.navView, view);
                return;
        }
    }
}
