/*
 * Runs an SMS verify-code login from a coroutine. A short toast signals progress, the request runs
 * on the IO dispatcher, and the Result is handled back on the caller's context. Success stores
 * tokens, user info and a derived VIP status through TokenManager, then asks the activity to fetch
 * VIP status with the new access token. A failure Result and a thrown exception go to the UI
 * thread as separate tasks, and the companion holds static toast helpers for those two cases.
 */
package com.evtefen.cord

import android.widget.Toast
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginWithVerifyCodeTask(
    private val activity: LoginActivity,
    private val phone: String,
    private val code: String
) {
    
    suspend fun login() {
        try {
            // A toast needs no dismissal, so neither path below closes an indicator.
            Toast.makeText(activity, "正在登录...", Toast.LENGTH_SHORT).show()
            
            val deviceId = TokenManager.getDeviceId(activity)
            val deviceInfo = TokenManager.getDeviceInfo()
            
            val result = withContext(Dispatchers.IO) {
                loginWithVerifyCodeRequest(phone, code, deviceId, deviceInfo)
            }
            
            result.onSuccess { response ->
                TokenManager.saveTokens(response.accessToken, response.refreshToken, response.expiresIn)
                TokenManager.saveUserInfo(
                    response.userId,
                    response.phone,
                    response.nickname,
                    response.avatar,
                    response.vipLevel,
                    response.hasPassword
                )
                
                // Same derivation as the password login: 9 counts as active and lifetime, any
                // level above 0 as active with 2, and 0 as inactive with 0.
                val isActive = response.vipLevel > 0
                val isLifetime = response.vipLevel == 9
                TokenManager.saveVipStatus(isActive, isLifetime, response.vipLevel, if (isActive) 2 else 0)
                
                // No phone-usage logging happens on this path before the VIP fetch.
                activity.fetchVipStatusAndCheckDeactivation(response.accessToken)
            }
            
            result.onFailure { e ->
                activity.runOnUiThread(LoginErrorTask(e, activity, 1))
            }
        } catch (e: CancellationException) {
            // A closed login screen cancels this; that is no login failure to show.
            throw e
        } catch (e: Exception) {
            // Reached by exceptions from the device lookup, the request or the success handling;
            // cancellation is rethrown above instead.
            activity.runOnUiThread(LoginExceptionTask(activity, e, 1))
        }
    }
    
    companion object {
        @JvmStatic
        fun showLoginFailure(e: Throwable, activity: LoginActivity) {
            val errorMsg = when (e) {
                is ApiException -> e.message ?: "登录失败"
                is UnknownHostException -> "网络连接失败，请检查网络"
                is SocketTimeoutException -> "请求超时，请重试"
                else -> e.message ?: "登录失败"
            }
            Toast.makeText(activity, "登录失败：$errorMsg", Toast.LENGTH_LONG).show()
        }
        
        @JvmStatic
        fun showLoginException(activity: LoginActivity, e: Exception) {
            Toast.makeText(activity, "登录异常：${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
