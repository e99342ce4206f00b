/*
 * Captures an Exception with the login activity as a Runnable, so a later run passes both to the
 * account-and-password or the verify-code showLoginException, depending on the action code.
 */
package com.evtefen.cord;

public final class LoginExceptionTask implements Runnable {
    // Selects which login callback handles the failure.
    public final int action;
    public final LoginActivity activity;
    public final Exception exception;

    public LoginExceptionTask(LoginActivity activity, Exception exception, int action) {
        this.action = action;
        this.activity = activity;
        this.exception = exception;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                LoginWithAccountAndPasswordTask.showLoginException(this.activity, this.exception);
                return;
            // Only code 0 selects the password path; every other value lands here.
            default:
                LoginWithVerifyCodeTask.showLoginException(this.activity, this.exception);
                return;
        }
    }
}
