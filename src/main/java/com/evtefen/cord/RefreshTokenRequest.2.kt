package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 刷新Token请求数据模型
 */
data class RefreshTokenRequest(
    @SerializedName("refresh_token")
    val refreshToken: String
)
