package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 分页信息
 */
data class Pagination(
    @SerializedName("page")
    val page: Int,
    
    @SerializedName("page_size")
    val pageSize: Int,
    
    @SerializedName("total")
    val total: Int,
    
    @SerializedName("total_pages")
    val totalPages: Int
)
