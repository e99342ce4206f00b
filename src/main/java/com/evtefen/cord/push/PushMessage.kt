/*
 * One push message: required title and body, plus optional extras and id.
 */
package com.evtefen.cord.push

data class PushMessage(
    val title: String,
    val content: String,
    val extras: Map<String, String>? = null,
    val messageId: String? = null
)
