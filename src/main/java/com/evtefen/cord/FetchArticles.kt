/*
 * Fetches one page of articles, optionally filtered by category, and decodes the envelope's data
 * into ArticleListResponse. Page and page size are inserted as given with no range check. The HTTP
 * status is never inspected, so success depends only on the body's code field.
 */
package com.evtefen.cord

import java.io.IOException
import java.net.URLEncoder
import okhttp3.Request

/**
 * 获取文章列表接口
 *
 * 路由: GET /api/v1/articles
 *
 * @param page     页码
 * @param pageSize 每页数量
 * @param category 文章分类过滤（可选）
 */
internal suspend fun fetchArticles(
    page: Int,
    pageSize: Int,
    category: String?
): Result<ArticleListResponse> {
    return try {
        val urlBuilder = StringBuilder(
            "https://api.example/api/v1/articles?page=$page&page_size=$pageSize"
        )

        // A null or empty category leaves the parameter out, so page 2, size 10 and category ""
        // give a URL ending at page=2&page_size=10.
        if (!category.isNullOrEmpty()) {
            // The category is encoded so it cannot add or alter query parameters
            urlBuilder.append("&category=" + URLEncoder.encode(category, "UTF-8"))
        }

        val request = Request.Builder()
            .url(urlBuilder.toString())
            .get()
            .build()

        // Early returns inside use exit fetchArticles itself, yet the response is still closed
        // because use is inline.
        ApiClient.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()

            if (responseBody.isNullOrEmpty()) {
                return Result.failure(IOException("响应为空"))
            }

            try {
                val apiResponse: ApiResponse<*> = ApiClient.gson.fromJson(
                    responseBody,
                    ApiResponse::class.java
                )

                if (apiResponse.code != 200 || apiResponse.data == null) {
                    return Result.failure(
                        ApiException(
                            apiResponse.code,
                            apiResponse.message ?: "获取文章列表失败"
                        )
                    )
                }

                // data is turned back into JSON text so Gson can bind it to ArticleListResponse.
                val dataJson = ApiClient.gson.toJson(apiResponse.data)
                val listResponse = ApiClient.gson.fromJson(
                    dataJson,
                    ArticleListResponse::class.java
                )

                Result.success(listResponse)
            } catch (e: Exception) {
                // Gson or conversion errors are wrapped with code -1 instead of passed on as raw
                // exceptions.
                Result.failure(
                    ApiException(
                        -1,
                        "响应解析失败：${e.message}"
                    )
                )
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
