package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 数据类 - VIP状态
 */
data class VipStatus(
    @SerializedName("is_vip")
    val isVip: Boolean,
    
    @SerializedName("is_trial")
    val isTrial: Boolean = false,
    
    @SerializedName("vip_level")
    val vipLevel: Int,
    
    @SerializedName("vip_type")
    val vipType: String,
    
    @SerializedName("expire_time")
    val expireTime: String?,
    
    @SerializedName("remaining_days")
    val remainingDays: Int,
    
    @SerializedName("offline_token")
    val offlineToken: String? = null,
    
    @SerializedName("token_expire_time")
    val tokenExpireTime: String? = null
)
