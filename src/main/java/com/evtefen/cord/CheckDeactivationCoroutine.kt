package com.evtefen.cord

import android.content.Intent
import android.widget.Toast
import com.evtefen.cord.push.PushManager
import kotlinx.coroutines.CancellationException

/**
 * Runs after login with the new accessToken and decides whether to show the deactivation prompt or
 * enter the main screen.
 */
internal class CheckDeactivationCoroutine(
    private val activity: LoginActivity,
    private val accessToken: String,
) {

    suspend fun run() {
        try {
            val statusResult = ApiClient.getDeactivationStatus()
            statusResult
                .onSuccess { data ->
                    // A pending deactivation request must be confirmed before logging in
                    if (data.hasRequest && data.status == 0) {
                        activity.runOnUiThread {
                            // Confirming hands accessToken to cancelDeactivationAndProceed, which
                            // initializes push as it enters the main screen.
                            showDeactivationConfirm(activity, data, accessToken)
                        }
                    } else {
                        // Every path into the main screen initializes push; the failure and
                        // exception paths do it in showLoginSuccessAndEnterMain.
                        PushManager.getInstance().initialize(activity)
                        activity.runOnUiThread {
                            showLoginSuccessAndEnterMainNoRequest(activity)
                        }
                    }
                }
                .onFailure {
                    // A failed or throwing status check never blocks login; the user enters the
                    // main screen without a prompt.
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
        fun showDeactivationConfirm(activity: LoginActivity, data: DeactivationStatus, accessToken: String) {
            // The activity is not finished on decline, so the user stays on the login screen.
            CommonDialog.showConfirm(
                activity,
                "账号注销提醒",
                "您的账号正在注销中（预计注销时间：${data.scheduledAt}），登录后将自动取消注销申请。\n\n是否继续登录？",
                "继续登录",
                "取消",
                {
                    activity.cancelDeactivationAndProceed(accessToken)
                },
                {
                    // Declining the login drops the stored tokens
                    TokenManager.clear()
                }
            )
        }

        fun showLoginSuccessAndEnterMain(activity: LoginActivity) {
            PushManager.getInstance().initialize(activity)
            Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show()
            activity.startActivity(Intent(activity, MainNewActivity::class.java))
            activity.finish()
        }

        fun showLoginSuccessAndEnterMainNoRequest(activity: LoginActivity) {
            Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show()
            activity.startActivity(Intent(activity, MainNewActivity::class.java))
            activity.finish()
        }
    }
}
