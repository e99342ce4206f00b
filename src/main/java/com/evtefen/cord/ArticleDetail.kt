package com.evtefen.cord

/**
 * 文章详情，content 为 HTML
 */
data class ArticleDetail(
    val content: String
)
