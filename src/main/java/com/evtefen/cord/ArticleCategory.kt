package com.evtefen.cord

/**
 * 文章分类（调用方不读取任何字段）
 */
class ArticleCategory
