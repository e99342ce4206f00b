/*
 * Requests personal-info detail for one info type and time range, using a token the caller passes
 * in, on the IO dispatcher. The response is closed by use. Gson decodes the body into a generic
 * ApiResponse envelope, then decodes its data again into PersonalInfoDetail.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 从云端拉取个人信息明细数据。
 */
suspend fun getPersonalInfoDetail(
    infoType: String,
    timeRange: String,
    token: String
): Result<PersonalInfoDetail> = withContext(Dispatchers.IO) {
    try {
        // Both arguments are inserted into the query string exactly as given.
        val url = "https://api.example/api/v1/user/personal-info/detail" +
                "?info_type=$infoType&time_range=$timeRange"
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $token")
            .build()

        ApiClient.client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (body.isNullOrEmpty()) {
                // The labeled return leaves withContext at once and skips parsing. use still
                // closes the response.
                return@withContext Result.failure(IOException("响应为空"))
            }
            try {
                val apiResp = ApiClient.gson.fromJson(body, ApiResponse::class.java)
                // A 200 code with null data is also treated as a failure, using the server message
                // or the fallback text.
                if (apiResp.code == 200 && apiResp.data != null) {
                    // data 先序列化回 JSON，再按目标类型解析
                    val json = ApiClient.gson.toJson(apiResp.data)
                    val data = ApiClient.gson.fromJson(json, PersonalInfoDetail::class.java)
                    Result.success(data)
                } else {
                    Result.failure(ApiException(apiResp.code, apiResp.message ?: "获取失败"))
                }
            } catch (e: Exception) {
                // Decoding failures, including the second decode, become ApiException with code
                // -1. This keeps them apart from network errors.
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        // Errors from execute() itself, such as an IOException, are returned unchanged.
        Result.failure(e)
    }
}
