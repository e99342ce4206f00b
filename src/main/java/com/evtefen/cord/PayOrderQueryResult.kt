package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 支付订单查询结果
 */
data class PayOrderQueryResult(
    @SerializedName("order_no")
    val orderNo: String,

    @SerializedName("amount")
    val amount: Double,

    @SerializedName("pay_status")
    val payStatus: Int,

    @SerializedName("pay_time")
    val payTime: String?,

    @SerializedName("vip_type")
    val vipType: Int
)
