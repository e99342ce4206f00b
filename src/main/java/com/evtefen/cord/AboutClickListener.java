/*
 * Routes a view click to one of five static AboutActivity handlers, chosen by the action code
 * fixed at construction. Each handler receives this listener's activity and the clicked view.
 */
package com.evtefen.cord;

import android.view.View;

public final class AboutClickListener implements View.OnClickListener {
    // Selects which click handler of the activity runs.
    public final int action;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                AboutActivity.onBackClicked(this.activity, view);
                return;
            case 1:
                AboutActivity.checkForUpdate(this.activity, view);
                return;
            case 2:
                AboutActivity.openSecurity(this.activity, view);
                return;
            case 3:
                AboutActivity.openSettings(this.activity, view);
                return;
            // Any action code other than 0 to 3, including negative values, falls through to
            // openIcpRecord, so an unexpected code still runs a handler rather than being ignored.
            default:
                AboutActivity.openIcpRecord(this.activity, view);
                return;
        }
    }
}
