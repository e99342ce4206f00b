/*
 * Forwards clicks on the profile editing screen to EditProfileActivity's back, change-avatar or
 * save handler according to the selector fixed at construction.
 */
package com.evtefen.cord;

import android.view.View;

public final class EditProfileClickListener implements View.OnClickListener {
    public final EditProfileActivity activity;
    public final int selector;

    public EditProfileClickListener(EditProfileActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 is back and 1 changes the avatar; any other value saves.
        switch (this.selector) {
            case 0:
                EditProfileActivity.onBackClick(this.activity, view);
                return;
            case 1:
                EditProfileActivity.onChangeAvatarClick(this.activity, view);
                return;
            default:
                EditProfileActivity.onSaveClick(this.activity, view);
                return;
        }
    }
}
