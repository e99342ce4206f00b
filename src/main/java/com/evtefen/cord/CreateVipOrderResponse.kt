package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 创建 VIP 订单响应
 */
data class CreateVipOrderResponse(
    @SerializedName("order_no") val orderNo: String,
    val amount: Double,
    @SerializedName("pay_params") val payParams: LsPayParams?
)
