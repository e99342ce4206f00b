/*
 * Dispatches clicks on personal-info rows to seven static PersonalInfoActivity handlers, chosen by
 * selector; each handler gets the activity and the clicked View.
 */
package com.evtefen.cord;

import android.view.View;

public final class PersonalInfoClickListener implements View.OnClickListener {
    public final PersonalInfoActivity activity;
    public final int selector;

    public PersonalInfoClickListener(PersonalInfoActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The mapping is 0 back, 1 phone, 2 avatar, 3 name, 4 device model and 5 device OS;
        // selector 6 or any unmatched value opens the VIP info handler.
        switch (this.selector) {
            case 0:
                PersonalInfoActivity.onBackClick(this.activity, view);
                return;
            case 1:
                PersonalInfoActivity.onPhoneItemClick(this.activity, view);
                return;
            case 2:
                PersonalInfoActivity.onAvatarItemClick(this.activity, view);
                return;
            case 3:
                PersonalInfoActivity.onNameItemClick(this.activity, view);
                return;
            case 4:
                PersonalInfoActivity.onDeviceModelItemClick(this.activity, view);
                return;
            case 5:
                PersonalInfoActivity.onDeviceOsItemClick(this.activity, view);
                return;
            default:
                PersonalInfoActivity.onVipInfoItemClick(this.activity, view);
                return;
        }
    }
}
