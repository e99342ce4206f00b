/*
 * Wraps a Throwable and the login activity in a Runnable, so a later run hands both to one of two
 * showLoginFailure callbacks picked by the action code.
 */
package com.evtefen.cord;

public final class LoginErrorTask implements Runnable {
    // Selects which login callback handles the error.
    public final int action;
    public final Throwable error;
    public final LoginActivity activity;

    public LoginErrorTask(Throwable error, LoginActivity activity, int action) {
        this.action = action;
        this.error = error;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                LoginWithAccountAndPasswordTask.showLoginFailure(this.error, this.activity);
                return;
            // Any code except 0 goes to the verify-code variant.
            default:
                LoginWithVerifyCodeTask.showLoginFailure(this.error, this.activity);
                return;
        }
    }
}
