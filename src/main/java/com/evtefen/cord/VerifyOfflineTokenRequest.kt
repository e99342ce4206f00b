package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 验证离线 Token 请求
 */
data class VerifyOfflineTokenRequest(
    @SerializedName("token")
    val token: String
)
