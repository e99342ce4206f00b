/*
 * Relays on/off changes of compound buttons on the detection settings screen to
 * DetectionSettingsActivity's GPU, performance or sound handler, chosen by selector.
 */
package com.evtefen.cord;

import android.widget.CompoundButton;

public final class DetectionToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DetectionSettingsActivity activity;
    public final int selector;

    public DetectionToggleListener(DetectionSettingsActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Selector 0 is GPU and 1 is performance; all other values go to sound. CompoundButton
        // fires this for user toggles and also when setChecked changes the state in code.
        switch (this.selector) {
            case 0:
                DetectionSettingsActivity.onGpuCheckedChanged(this.activity, compoundButton, isChecked);
                return;
            case 1:
                DetectionSettingsActivity.onPerformanceCheckedChanged(this.activity, compoundButton, isChecked);
                return;
            default:
                DetectionSettingsActivity.onSoundCheckedChanged(this.activity, compoundButton, isChecked);
                return;
        }
    }
}
