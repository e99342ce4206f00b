package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 注销状态
 */
data class DeactivationStatus(
    @SerializedName("has_request") val hasRequest: Boolean,
    val status: Int?,
    @SerializedName("status_text") val statusText: String?,
    @SerializedName("requested_at") val requestedAt: String?,
    @SerializedName("scheduled_at") val scheduledAt: String?,
    @SerializedName("executed_at") val executedAt: String?,
    @SerializedName("cancelled_at") val cancelledAt: String?,
    val reason: String?
)
