package com.evtefen.cord

import android.content.Intent
import android.widget.Toast
import com.evtefen.cord.push.PushManager
import kotlinx.coroutines.CancellationException

internal class CancelDeactivationCoroutine(
    private val activity: LoginActivity,
) {

    /**
     * The user always reaches the main screen, whether cancellation succeeds, fails or throws;
     * only the toast differs. A closed login screen, which cancels run(), goes nowhere.
     */
    suspend fun run() {
        try {
            val cancelResult = ApiClient.cancelDeactivation()
            cancelResult
                .onSuccess {
                    // Toasts and navigation are posted to the UI thread because run() may be
                    // called from any dispatcher.
                    activity.runOnUiThread {
                        showCancelledAndEnterMain(activity)
                    }
                }
                .onFailure {
                    activity.runOnUiThread {
                        showLoginSuccessAndEnterMain(activity)
                    }
                }
        } catch (e: CancellationException) {
            // A closed login screen cancels this; it must not go on to the main screen.
            throw e
        } catch (_: Exception) {
            activity.runOnUiThread {
                showLoginSuccessAndEnterMain(activity)
            }
        }
    }

    private companion object {
        fun showLoginSuccessAndEnterMain(activity: LoginActivity) {
            PushManager.getInstance().initialize(activity)
            Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show()
            activity.startActivity(Intent(activity, MainNewActivity::class.java))
            activity.finish()
        }

        fun showCancelledAndEnterMain(activity: LoginActivity) {
            PushManager.getInstance().initialize(activity)
            Toast.makeText(activity, "登录成功，注销申请已取消", Toast.LENGTH_SHORT).show()
            activity.startActivity(Intent(activity, MainNewActivity::class.java))
            activity.finish()
        }
    }
}
