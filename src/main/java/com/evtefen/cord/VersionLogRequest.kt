package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 版本更新日志请求
 */
data class VersionLogRequest(
    val platform: String = "android",
    @SerializedName("current_version")
    val currentVersion: String,
    val channel: String?,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("has_update")
    val hasUpdate: Boolean,
    @SerializedName("user_chose_update")
    val userChoseUpdate: Boolean?,  // 用户是否选择立即更新
    val skipped: Boolean?            // 是否跳过此版本
)
