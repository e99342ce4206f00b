/*
 * Dispatches clicks on the feedback screen to FeedbackActivity's back, submit or view-feedback
 * handler, passing the clicked View through.
 */
package com.evtefen.cord;

import android.view.View;

public final class FeedbackClickListener implements View.OnClickListener {
    public final FeedbackActivity activity;
    public final int selector;

    public FeedbackClickListener(FeedbackActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 is back and 1 submits; every other value opens the feedback view.
        switch (this.selector) {
            case 0:
                FeedbackActivity.onBackClick(this.activity, view);
                return;
            case 1:
                FeedbackActivity.onSubmitClick(this.activity, view);
                return;
            default:
                FeedbackActivity.onViewFeedbackClick(this.activity, view);
                return;
        }
    }
}
