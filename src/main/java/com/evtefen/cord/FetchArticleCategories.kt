/*
 * Requests the article category list and returns it as a Result. The server wraps it in a
 * code/message/data envelope. An empty body or a non-200 code ends the call early with its own
 * failure. Any error while reading the JSON becomes an ApiException with code -1, while transport
 * errors reach the outer catch and are returned unchanged.
 */
package com.evtefen.cord

import java.io.IOException
import okhttp3.Request
import org.json.JSONObject

/**
 * 获取文章分类列表接口
 *
 * 路由: GET /api/v1/articles/categories
 */
internal suspend fun fetchArticleCategories(): Result<List<ArticleCategory>> {
    return try {
        val request = Request.Builder()
            .url("https://api.example/api/v1/articles/categories")
            .get()
            .build()

        // use closes the response even on the early returns below, because they leave the whole
        // function from inside this inline lambda.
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

                // A code of 200 with null data still fails, as ApiException(200, message or the
                // default text).
                if (apiResponse.code != 200 || apiResponse.data == null) {
                    return Result.failure(
                        ApiException(
                            apiResponse.code,
                            apiResponse.message ?: "获取文章分类失败"
                        )
                    )
                }

                // The data field is written back to JSON text so org.json can read it again; a
                // missing or non-array categories key throws and lands in the parse catch.
                val dataJson = ApiClient.gson.toJson(apiResponse.data)
                val categoriesJson = JSONObject(dataJson).getJSONArray("categories")
                val categories = mutableListOf<ArticleCategory>()

                // Each element is decoded on its own, so an empty array gives an empty list and
                // three entries give three ArticleCategory objects in server order.
                for (i in 0 until categoriesJson.length()) {
                    val category = ApiClient.gson.fromJson(
                        categoriesJson.getJSONObject(i).toString(),
                        ArticleCategory::class.java
                    )
                    categories.add(category)
                }

                Result.success(categories)
            } catch (e: Exception) {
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
