package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * VIP 订单状态
 */
data class VipOrderStatus(
    @SerializedName("order_no")
    val orderNo: String,
    @SerializedName("user_id")
    val userId: Long,
    @SerializedName("vip_type")
    val vipType: Int,
    @SerializedName("amount")
    val amount: Double,
    val status: Int,
    @SerializedName("status_name")
    val statusName: String,
    @SerializedName("paid_at")
    val paidAt: String?,
    @SerializedName("created_at")
    val createdAt: String
)
