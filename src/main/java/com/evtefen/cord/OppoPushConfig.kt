package com.evtefen.cord

/**
 * OPPO 推送配置
 */
data class OppoPushConfig(
    /**
     * OPPO 开放平台 AppKey
     */
    val appKey: String,
    
    /**
     * OPPO 开放平台 AppSecret
     */
    val appSecret: String,
    
    /**
     * OPPO 开放平台 MasterSecret
     */
    val masterSecret: String?
)
