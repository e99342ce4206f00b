/*
 * Runs an account-and-password login from a coroutine. It shows a loading indicator, sends the
 * request on the IO dispatcher, dismisses the indicator and then handles the returned Result. On
 * success it stores tokens, user info and a VIP status derived from vipLevel through TokenManager.
 * It then calls back into the activity to log phone usage and fetch VIP status. A failure Result
 * and a thrown exception go to the UI thread as separate tasks, and the companion holds static
 * toast helpers for those two cases.
 */
package com.evtefen.cord

import android.widget.Toast
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginWithAccountAndPasswordTask(
    private val activity: LoginActivity,
    private val account: String,
    private val password: String
) {
    
    suspend fun login() {
        try {
            activity.loadingManager.show("正在登录...")
            
            val deviceId = TokenManager.getDeviceId(activity)
            val deviceInfo = TokenManager.getDeviceInfo()
            
            // Only the request runs on IO; the code after it resumes on the caller's context.
            val result = withContext(Dispatchers.IO) {
                loginWithAccountAndPasswordResult(account, password, deviceId, deviceInfo)
            }
            
            // Dismissed before the Result is inspected, so the indicator closes on success and
            // failure alike.
            activity.loadingManager.dismiss()
            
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
                
                // Example: vipLevel 0 gives inactive, not lifetime, and a fourth argument of 0; 3
                // gives active, not lifetime, and 2; 9 gives active, lifetime and 2.
                val isActive = response.vipLevel > 0
                val isLifetime = response.vipLevel == 9
                TokenManager.saveVipStatus(isActive, isLifetime, response.vipLevel, if (isActive) 2 else 0)
                
                activity.logPhoneUsage()
                // Tokens are already saved at this point, and the fresh access token is also
                // passed in directly.
                activity.fetchVipStatusAndCheckDeactivation(response.accessToken)
            }
            
            result.onFailure { e ->
                activity.runOnUiThread(LoginErrorTask(e, activity, 0))
            }
        } catch (e: CancellationException) {
            // A closed login screen cancels this; that is no login failure to show.
            throw e
        } catch (e: Exception) {
            // Dismissed again here because a thrown exception can skip the dismiss above.
            activity.loadingManager.dismiss()
            activity.runOnUiThread(LoginExceptionTask(activity, e, 0))
        }
    }
    
    companion object {
        @JvmStatic
        fun showLoginFailure(e: Throwable, activity: LoginActivity) {
            val errorMsg = when (e) {
                is ApiException -> {
                    when (e.code) {
                        // Only code 1010 gets fixed text; other codes fall back to the exception
                        // message, then to a generic text when that is null.
                        1010 -> "手机号或密码错误"
                        else -> e.message ?: "登录失败"
                    }
                }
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
