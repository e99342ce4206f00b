package com.evtefen.cord

/**
 * 文章列表项
 */
data class Article(
    val slug: String,
    val title: String
)
