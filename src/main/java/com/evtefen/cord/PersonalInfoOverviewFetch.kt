/*
 * Requests the personal-info overview for a time range with a caller-supplied token, running on
 * the IO dispatcher. The body is decoded twice: first into the ApiResponse envelope, then its data
 * into PersonalInfoOverviewResponse. An empty body, a non-200 code, a parse error and a network
 * error each yield a failed Result.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 从云端拉取个人信息总览数据。
 */
suspend fun getPersonalInfoOverview(
    timeRange: String,
    token: String
): Result<PersonalInfoOverviewResponse> = withContext(Dispatchers.IO) {
    try {
        // time_range is the only query parameter, and it is appended without changes.
        val url = "https://api.example/api/v1/user/personal-info/overview?time_range=$timeRange"
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $token")
            .build()

        ApiClient.client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (body.isNullOrEmpty()) {
                // An empty or missing body fails before any Gson call.
                return@withContext Result.failure(IOException("响应为空"))
            }
            try {
                val apiResp = ApiClient.gson.fromJson(body, ApiResponse::class.java)
                // Success needs both code 200 and non-null data.
                if (apiResp.code == 200 && apiResp.data != null) {
                    // data 先序列化回 JSON，再按目标类型解析
                    val json = ApiClient.gson.toJson(apiResp.data)
                    val data = ApiClient.gson.fromJson(json, PersonalInfoOverviewResponse::class.java)
                    Result.success(data)
                } else {
                    Result.failure(ApiException(apiResp.code, apiResp.message ?: "获取失败"))
                }
            } catch (e: Exception) {
                // Parse errors are reported with code -1 and the exception's message.
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        // Connection and I/O errors reach this catch, outside the parsing block.
        Result.failure(e)
    }
}
