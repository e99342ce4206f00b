package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 登录返回数据
 */
data class LoginResponse(
    @SerializedName("user_id")
    val userId: Long,
    val phone: String,
    val nickname: String,
    val avatar: String,
    @SerializedName("vip_level")
    val vipLevel: Int,
    @SerializedName("vip_expire_time")
    val vipExpireTime: String?,
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("expires_in")
    val expiresIn: Long,
    @SerializedName("has_password")
    val hasPassword: Boolean = false
)
