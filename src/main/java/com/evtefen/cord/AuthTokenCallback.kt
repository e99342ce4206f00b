/*
 * Turns the SDK's authentication events for one business into manager state and AuthCallback
 * calls. A token-auth success sets manager.isInitialized to true and reports onInitSuccess. A
 * token-auth failure, a finished template or a failed verification clears that flag. The last two
 * also stop the login scene, destroy the business and null the manager's reference, so the next
 * attempt has to initialise again. A successful verification is posted to the main thread and
 * leaves teardown to onTemplateFinish, and a token refresh prefers the manager's shared cache over
 * the token this callback was built with.
 */
package com.evtefen.cord

import android.os.Handler
import android.os.Looper
import com.alicom.fusion.auth.AlicomFusionAuthCallBack
import com.alicom.fusion.auth.HalfWayVerifyResult
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.token.AlicomFusionAuthToken

/**
 * 认证回调类
 */
class AuthTokenCallback(
    private val authToken: String,
    private val manager: FusionAuthManager
) : AlicomFusionAuthCallBack {

    /**
     * No branch here changes manager state or calls AuthCallback. A null event or null code skips
     * both checks, and the listed codes only return early.
     */
    override fun onAuthEvent(event: AlicomFusionEvent?) {
        val errorCode = event?.errorCode
        if (errorCode != null) {
            when (errorCode) {
                "110001",
                "110005",
                "110007",
                "200002",
                "400003" -> {
                    // 这些事件直接忽略
                    return
                }
                else -> {
                    // 其他事件继续处理
                }
            }
        }

        if (errorCode != null && errorCode.startsWith("9")) {
            // 9 开头的错误码暂不做额外处理
        }
    }

    /**
     * The code falls back to "-1" and the message to a default text when the event or its fields
     * are null, so onError always receives non-null strings.
     */
    override fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken?, event: AlicomFusionEvent?) {
        manager.isInitialized = false

        // 通知认证失败
        manager.authCallback?.onError(
            event?.errorCode ?: "-1",
            event?.errorMsg ?: "认证失败"
        )
    }

    override fun onSDKTokenAuthSuccess() {
        manager.isInitialized = true
        manager.authCallback?.onInitSuccess()
    }

    /**
     * Example: if init cached a newer token after this callback was created, the SDK gets that
     * cached value. The constructor's authToken is used only while cachedAuthToken is null.
     */
    override fun onSDKTokenUpdate(): AlicomFusionAuthToken {
        val tokenObj = AlicomFusionAuthToken()
        // 优先使用缓存的Token
        tokenObj.setAuthToken(FusionAuthManager.cachedAuthToken ?: authToken)
        return tokenObj
    }

    override fun onTemplateFinish(event: AlicomFusionEvent?) {
        // 认证流程结束，关闭界面
        manager.fusionBusiness?.stopSceneWithTemplateId(FusionAuthManager.SCENE_ID_LOGIN)
        manager.fusionBusiness?.destory()
        // The destroyed business is dropped, so the next attempt inits a new one.
        manager.fusionBusiness = null
        manager.isInitialized = false
    }

    /**
     * Teardown runs before onError, so a handler that retries sees isInitialized false and
     * fusionBusiness null, and must call init again before starting any scene.
     */
    override fun onVerifyFailed(event: AlicomFusionEvent?, nodeName: String?) {
        // 认证失败，关闭界面
        manager.fusionBusiness?.stopSceneWithTemplateId(FusionAuthManager.SCENE_ID_LOGIN)
        manager.fusionBusiness?.destory()
        manager.fusionBusiness = null
        manager.isInitialized = false

        val errorCode = event?.errorCode ?: "-1"
        val errorMsg = event?.errorMsg ?: "验证失败"
        manager.authCallback?.onError(errorCode, errorMsg)
    }

    /**
     * The callback is captured before posting, so clearing manager.authCallback later does not
     * cancel a delivery that is already queued. Exceptions from onSuccess are printed instead of
     * propagating into the SDK.
     */
    override fun onVerifySuccess(
        token: String,
        phoneNumber: String?,
        event: AlicomFusionEvent?
    ) {
        // 使用 Handler 强制切换到主线程
        manager.authCallback?.let { callback ->
            try {
                Handler(Looper.getMainLooper()).post {
                    try {
                        callback.onSuccess(token, phoneNumber)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 不在这里销毁 business，等待 onTemplateFinish 回调再处理
    }

    override fun onGetPhoneNumberForVerification(
        nodeName: String?,
        event: AlicomFusionEvent?
    ): String {
        // 返回空字符串，让SDK自行获取手机号
        return ""
    }

    override fun onHalfWayVerifySuccess(
        nodeName: String?,
        maskToken: String?,
        event: AlicomFusionEvent?,
        result: HalfWayVerifyResult?
    ) {
        // 可选实现
    }

    override fun onVerifyInterrupt(event: AlicomFusionEvent?) {
        // 可选实现
    }
}
