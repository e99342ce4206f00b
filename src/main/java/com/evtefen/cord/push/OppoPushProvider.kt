/*
 * Registers the device with the OPPO push SDK and reports the outcome through a (success, token,
 * error) callback. initialize stores that callback in pendingCallback, then calls init and
 * register with the config's key and secret, passing pushCallback. The SDK answers later through
 * onRegister, which reads pendingCallback, so the callback has to be stored before register runs.
 * A missing config or a thrown exception reports failure at once.
 */
package com.evtefen.cord.push

import android.content.Context
import com.evtefen.cord.OppoPushConfig
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService

/**
 * OPPO PUSH Provider 实现
 *
 * 初始化流程：
 * 1. HeytapPushManager.init() - 初始化推送 SDK
 * 2. HeytapPushManager.register() - 注册获取 Token
 * 3. 回调 onRegister() 获取 Token
 */
class OppoPushProvider(
    private val config: OppoPushConfig? = null
) : IPushProvider {

    override val providerType: PushProvider
        get() = PushProvider.OPPO

    // 消息回调
    private var messageCallback: PushMessageCallback? = null
    // 待处理的初始化回调
    var pendingCallback: ((Boolean, String?, String?) -> Unit)? = null

    /**
     * OPPO SDK 回调服务
     */
    private val pushCallback = object : ICallBackResultService {

        // Of the SDK callbacks, only this one reports back. A response code of 0 with a non-empty
        // registerId counts as success, with that id as the token. A 0 with a null or empty id, or
        // any other code, counts as failure with the text from errorMessage.
        override fun onRegister(responseCode: Int, registerId: String?, packageName: String?, miniPackageName: String?) {
            when (responseCode) {
                0 -> {
                    if (!registerId.isNullOrEmpty()) {
                        // registerId 即为推送 Token
                        pendingCallback?.invoke(true, registerId, null)
                    } else {
                        val error = errorMessage(responseCode)
                        pendingCallback?.invoke(false, null, error)
                    }
                }
                else -> {
                    val error = errorMessage(responseCode)
                    pendingCallback?.invoke(false, null, error)
                }
            }
        }

        override fun onUnRegister(responseCode: Int, packageName: String?, miniPackageName: String?) {
            // 可选：处理反注册
        }

        override fun onGetPushStatus(responseCode: Int, status: Int) {
            // 可选：检查推送状态
        }

        override fun onGetNotificationStatus(responseCode: Int, status: Int) {
            // 可选：检查通知状态
        }

        override fun onSetPushTime(responseCode: Int, time: String?) {
            // 可选：设置推送时间
        }

        override fun onError(responseCode: Int, errorMessage: String?, packageName: String?, miniPackageName: String?) {
            // 可选：错误处理
        }
    }

    /**
     * 错误码转消息（OPPO SDK 返回码）
     */
    private fun errorMessage(code: Int): String {
        // Maps a return code to Chinese text. For example, -2 gives the network error text, and an
        // unlisted code such as -42 gives the unknown-code text with the number appended.
        return when (code) {
            0 -> "成功"
            -1 -> "未知错误"
            -2 -> "网络错误"
            -3 -> "参数错误"
            -4 -> "AppKey 或 AppSecret 错误"
            -5 -> "设备不支持推送"
            -6 -> "用户禁止推送"
            -7 -> "注册次数超过限制"
            -8 -> "推送服务未初始化"
            -9 -> "推送服务正在初始化"
            -10 -> "推送服务初始化失败"
            else -> "未知错误码: $code"
        }
    }

    override fun initialize(context: Context, callback: (Boolean, String?, String?) -> Unit) {
        // Without a config, this fails immediately and leaves pendingCallback unchanged.
        val cfg = config ?: run {
            callback(false, null, "推送配置未获取")
            return
        }

        // 保存回调
        pendingCallback = callback

        try {
            // 1. 初始化推送管理器
            HeytapPushManager.init(context, true)

            // 2. 注册推送服务
            HeytapPushManager.register(
                context,
                cfg.appKey,
                cfg.appSecret,
                pushCallback
            )
        } catch (e: Exception) {
            // A thrown exception is reported straight to the given callback, with the exception
            // message, which may be null, as the error.
            callback(false, null, e.message)
        }
    }

    override fun setMessageCallback(callback: PushMessageCallback) {
        this.messageCallback = callback
    }

    companion object
}
