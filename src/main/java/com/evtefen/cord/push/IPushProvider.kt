package com.evtefen.cord.push

import android.content.Context

/**
 * 推送 Provider 接口
 */
interface IPushProvider {
    /**
     * Identifies the backend this implementation serves. OppoPushProvider always returns
     * PushProvider.OPPO.
     */
    val providerType: PushProvider

    /**
     * 初始化推送服务
     * @param context 应用 Context
     * @param callback 结果回调 (success, token, error)
     */
    fun initialize(context: Context, callback: (Boolean, String?, String?) -> Unit)

    /**
     * 设置消息回调
     */
    fun setMessageCallback(callback: PushMessageCallback)
}
