/*
 * One click listener shared by many screens: the selector picks a static handler, and the single
 * Object target is cast to the class that handler needs before the call.
 */
package com.evtefen.cord;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class MultiClickListener implements View.OnClickListener {
    /**
     * Typed as Object because its class depends on selector; a mismatch throws ClassCastException
     * only when the click arrives, not at construction.
     */
    public final Object target;
    public final int selector;

    /**
     * Parameter order is selector first, then target, unlike the other listeners in this package.
     */
    public MultiClickListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Cases 0 to 4 and 6 to 10 are back actions of different activities, and case 5 dismisses
        // a dialog; any value outside 0 to 10 reaches the default branch.
        switch (this.selector) {
            case 0:
                AppPermissionsActivity.onBackClicked((AppPermissionsActivity) this.target, view);
                return;
            case 1:
                ArticleDetailActivity.onBackClick((ArticleDetailActivity) this.target, view);
                return;
            case 2:
                CustomWebViewActivity.onBackClick((CustomWebViewActivity) this.target, view);
                return;
            case 3:
                DetectionSettingsActivity.onBackClicked((DetectionSettingsActivity) this.target, view);
                return;
            case 4:
                FeedbackListActivity.onBackClick((FeedbackListActivity) this.target, view);
                return;
            case 5:
                // Accepts any android.app.Dialog subclass.
                FusionAuthManager.dismissDialog((Dialog) this.target, view);
                return;
            case 6:
                HelpCenterActivity.onBackClicked((HelpCenterActivity) this.target, view);
                return;
            case 7:
                OpenSourceActivity.handleBackClick((OpenSourceActivity) this.target, view);
                return;
            case 8:
                PrivacyPolicyActivity.onBackClicked((PrivacyPolicyActivity) this.target, view);
                return;
            case 9:
                ThirdPartyActivity.onBackClick((ThirdPartyActivity) this.target, view);
                return;
            case 10:
                UserAgreementActivity.onBackClick((UserAgreementActivity) this.target, view);
                return;
            // The default requires the appcompat AlertDialog specifically; a platform AlertDialog
            // here throws ClassCastException.
            default:
                UserCenterActivity.dismissDialog((AlertDialog) this.target, view);
                return;
        }
    }
}
