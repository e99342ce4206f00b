/*
 * Relays radio group selection changes to DetectionSettingsActivity's confidence or temperature
 * handler, passing the group and the checked button id unchanged.
 */
package com.evtefen.cord;

import android.widget.RadioGroup;

public final class DetectionRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final DetectionSettingsActivity activity;
    public final int selector;

    public DetectionRadioListener(DetectionSettingsActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Selector 0 handles confidence; any other value handles temperature. RadioGroup reports a
        // checkedId of -1 when its selection is cleared.
        switch (this.selector) {
            case 0:
                DetectionSettingsActivity.onConfidenceCheckedChanged(this.activity, radioGroup, checkedId);
                return;
            default:
                DetectionSettingsActivity.onTemperatureCheckedChanged(this.activity, radioGroup, checkedId);
                return;
        }
    }
}
