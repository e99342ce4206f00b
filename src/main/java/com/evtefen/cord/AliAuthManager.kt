/*
 * Wraps PhoneNumberAuthHelper as one shared instance built on the application context. init
 * creates a TokenResultListener that parses each SDK result with TokenRet.fromJson and passes it
 * to the given AuthCallback, registers that listener with the helper, and sets the SDK secret.
 * oneKeyLogin can then apply a UI config and requests a login token within a timeout. Every result
 * except code 600001 reaches the callback exactly once and then detaches the listener from the
 * helper. After release, oneKeyLogin does nothing until init is called again.
 */
package com.evtefen.cord

import android.content.Context
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet

/**
 * 阿里云一键登录管理器
 */
class AliAuthManager private constructor(private val context: Context) {

    /**
     * Stays null until init runs, and every use goes through ?., so calls made before init, or
     * after release, are silently skipped.
     */
    private var phoneNumberAuthHelper: PhoneNumberAuthHelper? = null
    private var tokenResultListener: TokenResultListener? = null

    companion object {
        private const val TAG = "AliAuthManager"
        // 阿里云认证密钥
        private const val AUTH_SECRET = "YOUR_AUTH_SECRET"  // 请替换为您的密钥

        @Volatile
        private var instance: AliAuthManager? = null

        fun getInstance(context: Context): AliAuthManager {
            // Double-checked locking with @Volatile: only the first caller builds the instance,
            // and any context passed later is ignored.
            return instance ?: synchronized(this) {
                // The application context is stored so the singleton does not keep an activity
                // alive.
                instance ?: AliAuthManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 初始化阿里云一键登录
     */
    fun init(callback: AuthCallback) {
        // 创建监听器
        tokenResultListener = object : TokenResultListener {
            override fun onTokenSuccess(tokenResult: String?) {
                try {
                    val tokenRet = TokenRet.fromJson(tokenResult)

                    when (tokenRet.code) {
                        "600000" ->{
                            // The code 600000 is the only branch that reaches onSuccess, and after
                            // it the listener is detached, so no later results are delivered.
                            callback.onSuccess(tokenRet.token, tokenRet)
                            phoneNumberAuthHelper?.setAuthListener(null)
                        }
                        "600001" -> {}  // debounce请求防抖，可不处理
                        else -> {
                            callback.onError(tokenRet.code, tokenRet.msg)
                            phoneNumberAuthHelper?.setAuthListener(null)
                        }
                    }
                } catch (e: Exception) {
                    // This catch also receives exceptions thrown inside callback.onSuccess or
                    // onError, and passes them back as an error with code "-1".
                    callback.onError("-1", e.message ?: "解析异常")
                    phoneNumberAuthHelper?.setAuthListener(null)
                }
            }

            override fun onTokenFailed(errorMsg: String?) {
                try {
                    // errorMsg is parsed as JSON; if parsing fails, the raw text is passed on with
                    // code "-1", or a default message if it is null.
                    val tokenRet = TokenRet.fromJson(errorMsg)
                    callback.onError(tokenRet.code, tokenRet.msg)
                } catch (e: Exception) {
                    callback.onError("-1", errorMsg ?: "未知错误")
                }
                // Runs after either path, so each failure ends delivery just as success does.
                phoneNumberAuthHelper?.setAuthListener(null)
            }
        }

        // 获取认证实例
        phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(context, tokenResultListener)

        // 设置密钥
        phoneNumberAuthHelper?.setAuthSDKInfo(AUTH_SECRET)
    }

    /**
     * 开启拉起授权页
     * @param timeout 超时时间（毫秒）
     * @param uiConfig 自定义UI配置（可选）
     */
    fun oneKeyLogin(timeout: Int = 5000, uiConfig: AuthUIConfig? = null) {
        if (uiConfig != null) {
            // Applied only when given; otherwise the helper keeps whatever configuration it
            // already has.
            phoneNumberAuthHelper?.setAuthUIConfig(uiConfig)
        }
        // The timeout is in milliseconds and defaults to 5000.
        phoneNumberAuthHelper?.getLoginToken(context, timeout)
    }

    /**
     * 释放资源
     */
    fun release() {
        // The listener is detached before the references are dropped, so the SDK stops calling
        // into the old callback.
        phoneNumberAuthHelper?.setAuthListener(null)
        phoneNumberAuthHelper = null
        tokenResultListener = null
    }

    /**
     * 回调接口
     */
    interface AuthCallback {
        /**
         * The SDK reports each result through exactly one of these methods, and code 600001
         * through neither.
         */
        fun onSuccess(token: String, tokenRet: TokenRet)
        fun onError(code: String, message: String)
    }
}
