package com.evtefen.cord

/**
 * 注销申请请求；reason 为 null 时 Gson 不输出该字段
 */
data class DeactivationRequest(
    val reason: String? = null
)
