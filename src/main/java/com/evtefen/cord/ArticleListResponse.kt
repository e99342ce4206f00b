package com.evtefen.cord

/**
 * 文章列表响应
 */
data class ArticleListResponse(
    val list: List<Article>
)
