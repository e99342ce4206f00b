/*
 * A user profile parsed by Gson, where snake_case keys map to the id, VIP and time fields, and
 * times stay strings.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("user_id") val userId: Long,
    val phone: String?,
    val nickname: String?,
    val avatar: String?,
    @SerializedName("vip_level") val vipLevel: Int,
    @SerializedName("vip_expire_time") val vipExpireTime: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("last_login_at") val lastLoginAt: String?,
    @SerializedName("has_password") val hasPassword: Boolean = false
)
