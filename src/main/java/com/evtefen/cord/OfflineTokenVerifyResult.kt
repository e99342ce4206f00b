package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 离线Token验证结果数据类
 *
 * @param valid 是否有效（true-有效，false-无效）
 * @param userId 用户ID
 * @param vipLevel VIP等级
 * @param expireTime 过期时间
 * @param remainingDays 剩余天数
 * @param error 错误信息
 */
data class OfflineTokenVerifyResult(
    @SerializedName("valid")
    val valid: Boolean,
    
    @SerializedName("user_id")
    val userId: Int? = null,
    
    @SerializedName("vip_level")
    val vipLevel: Int? = null,
    
    @SerializedName("expire_time")
    val expireTime: String? = null,
    
    @SerializedName("remaining_days")
    val remainingDays: Int? = null,
    
    @SerializedName("error")
    val error: String? = null
)
