package com.evtefen.cord

/**
 * 反馈响应
 */
data class FeedbackResponse(
    val feedbackId: Int,
    val title: String,
    val content: String,
    val status: Int,
    val createdAt: String
)
