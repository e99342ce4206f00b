package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * VIP价格配置
 */
data class VipPriceConfig(
    @SerializedName("vip_type")
    val vipType: Int,
    
    @SerializedName("vip_type_name")
    val vipTypeName: String,
    
    @SerializedName("amount")
    val amount: Double,
    
    @SerializedName("original_amount")
    val originalAmount: Double?,
    
    @SerializedName("discount")
    val discount: String?
)
