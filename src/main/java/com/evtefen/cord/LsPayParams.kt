package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 支付参数
 */
data class LsPayParams(
    @SerializedName("order_no")
    val orderNo: String?,  // 订单号
    @SerializedName("amount")
    val amount: String?,  // 支付金额
    @SerializedName("pay_method")
    val payMethod: String?,  // 支付方式
    @SerializedName("timestamp")
    val timestamp: Long?,  // 时间戳
    @SerializedName("pay_data")
    val payData: LsPayData? = null  // 支付数据
) {
}
