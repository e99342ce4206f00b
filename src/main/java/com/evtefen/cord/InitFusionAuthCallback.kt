/*
 * Relays the one-key login SDK's callbacks to LoginActivity, running each on the UI thread. Init
 * success marks the SDK as ready and, if startLoginOnInit is set, starts one-key login. A returned
 * token goes to verifyTokenAndLogin, and errors go to MultiTaskRunnable with their message.
 */
package com.evtefen.cord

import android.widget.Toast

class InitFusionAuthCallback(
    private val activity: LoginActivity,
    private val startLoginOnInit: Boolean = false,
) : FusionAuthManager.AuthCallback {

    override fun onInitSuccess() {
        activity.runOnUiThread {
            // The flag is set before one-key login starts, so the activity already counts the SDK
            // as initialized when login begins.
            markSdkInitialized(activity)
            if (startLoginOnInit) FusionAuthManager.getInstance(activity).startOneKeyLogin(activity)
        }
    }

    override fun onSuccess(token: String, phoneNumber: String?) {
        activity.runOnUiThread {
            verifyTokenOnSuccess(token, phoneNumber, activity)
        }
    }

    override fun onSwitchToSms() {
        activity.runOnUiThread {
            doNothingOnSwitchToSms()
        }
    }

    override fun onError(code: String, message: String) {
        activity.runOnUiThread(MultiTaskRunnable(6, activity, message))
    }

    private companion object {
        fun markSdkInitialized(activity: LoginActivity) {
            activity.isSdkInitialized = true
        }

        fun verifyTokenOnSuccess(token: String, phoneNumber: String?, activity: LoginActivity) {
            try {
                // Any exception from verifyTokenAndLogin is printed and swallowed here, so it does
                // not escape the UI-thread runnable.
                activity.verifyTokenAndLogin(token, phoneNumber)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun showLoginFailure(activity: LoginActivity, message: String) {
            Toast.makeText(activity, "登录失败: $message", Toast.LENGTH_SHORT).show()
        }

        fun doNothingOnSwitchToSms() {
        }
    }
}
