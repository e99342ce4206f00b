package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 创建 VIP 订单请求
 */
data class CreateVipOrderRequest(
    @SerializedName("vip_type") val vipType: Int,
    @SerializedName("pay_method") val payMethod: String
)
