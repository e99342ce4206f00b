/*
 * Dispatches clicks on the permissions screen to PermissionsActivity's back handler or one of its
 * four permission-info handlers, chosen by the selector stored at construction.
 */
package com.evtefen.cord;

import android.view.View;

public final class PermissionsClickListener implements View.OnClickListener {
    public final PermissionsActivity activity;
    public final int selector;

    public PermissionsClickListener(PermissionsActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 is back, then 1 camera, 2 storage and 3 network; any other value shows the
        // notification permission info.
        switch (this.selector) {
            case 0:
                PermissionsActivity.onBackClick(this.activity, view);
                return;
            case 1:
                PermissionsActivity.showCameraPermissionInfo(this.activity, view);
                return;
            case 2:
                PermissionsActivity.showStoragePermissionInfo(this.activity, view);
                return;
            case 3:
                PermissionsActivity.showNetworkPermissionInfo(this.activity, view);
                return;
            default:
                PermissionsActivity.showNotificationPermissionInfo(this.activity, view);
                return;
        }
    }
}
