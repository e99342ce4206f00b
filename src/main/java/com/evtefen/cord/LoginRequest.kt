/*
 * Login call body; Gson writes its multi-word fields under snake_case keys.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * Only loginType, deviceId and deviceName lack defaults; deviceType defaults to "android".
 */
data class LoginRequest(
    val token: String? = null,
    @SerializedName("login_type")
    val loginType: Int,
    val phone: String? = null,
    @SerializedName("verify_code")
    val verifyCode: String? = null,
    val password: String? = null,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("device_name")
    val deviceName: String,
    @SerializedName("device_type")
    val deviceType: String = "android"
)
