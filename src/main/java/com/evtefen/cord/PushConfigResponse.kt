package com.evtefen.cord

/**
 * 推送配置响应数据类
 */
data class PushConfigResponse(
    val oppoConfig: OppoPushConfig?
)
