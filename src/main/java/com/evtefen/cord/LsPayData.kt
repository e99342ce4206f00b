/*
 * Payment order data mapped by Gson to snake_case keys.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * payInfo is typed Any?, which leaves its shape open.
 */
data class LsPayData(
    @SerializedName("pay_order_id") val payOrderId: String,
    @SerializedName("pay_data_type") val payDataType: String?,
    @SerializedName("pay_info") val payInfo: Any?,
    @SerializedName("mch_order_no") val mchOrderNo: String?
)
