/*
 * Loads one article by slug with the same envelope handling as the category call. An empty body
 * gives an IOException, a non-200 code or null data gives an ApiException with the server's code
 * and message, and parse errors give an ApiException with code -1.
 */
package com.evtefen.cord

import java.io.IOException
import java.net.URLEncoder
import okhttp3.Request

/**
 * 获取文章详情接口
 *
 * 路由: GET /api/v1/article/detail?slug={slug}
 */
internal suspend fun fetchArticleDetail(
    slug: String
): Result<ArticleDetail> {
    return try {
        // The slug is encoded so it cannot add or alter query parameters
        val request = Request.Builder()
            .url("https://api.example/api/v1/article/detail?slug=" + URLEncoder.encode(slug, "UTF-8"))
            .get()
            .build()

        ApiClient.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()

            // Without a body there is nothing to parse, so the call fails before Gson is involved.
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
                            apiResponse.message ?: "获取文章详情失败"
                        )
                    )
                }

                // Writing data back to JSON text lets Gson bind the value, first read through the
                // raw ApiResponse class, to ArticleDetail.
                val dataJson = ApiClient.gson.toJson(apiResponse.data)
                val detail = ApiClient.gson.fromJson(
                    dataJson,
                    ArticleDetail::class.java
                )

                Result.success(detail)
            } catch (e: Exception) {
                // Gson errors here are wrapped with code -1 rather than passed on as raw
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
