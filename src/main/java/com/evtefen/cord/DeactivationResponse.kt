package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 注销申请响应
 */
data class DeactivationResponse(
    @SerializedName("scheduled_at") val scheduledAt: String?
)
