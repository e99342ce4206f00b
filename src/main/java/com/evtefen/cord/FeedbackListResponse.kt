package com.evtefen.cord

/**
 * 反馈列表响应
 */
data class FeedbackListResponse(
    val total: Int,
    val list: List<FeedbackItem>
)
