/*
 * Immutable record of one feedback entry, whose reply may be null.
 */
package com.evtefen.cord

data class FeedbackItem(
    val feedbackId: Int,
    val title: String,
    val content: String,
    val status: Int,
    val reply: String?,
    val createdAt: String
)
