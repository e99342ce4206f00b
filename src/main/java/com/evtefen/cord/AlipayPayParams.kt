package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 支付方式返回
 */
data class AlipayPayParams(
    @SerializedName("order_info")
    val orderInfo: String
)
