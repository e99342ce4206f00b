package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * API响应数据类 - VIP价格
 */
data class VipPricesResponse(
    @SerializedName("month_price")
    val monthPrice: Double?,
    
    @SerializedName("year_price")
    val yearPrice: Double?,
    
    @SerializedName("month_original_price")
    val monthOriginalPrice: Double?,
    
    @SerializedName("year_original_price")
    val yearOriginalPrice: Double?,
    
    @SerializedName("month_discount")
    val monthDiscount: Int?,
    
    @SerializedName("year_discount")
    val yearDiscount: Int?
)
