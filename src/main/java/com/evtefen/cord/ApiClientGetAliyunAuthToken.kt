/*
 * Fetches an Aliyun auth token by POSTing platform and env as a JSON object on the IO dispatcher.
 * The body is parsed straight into ApiResponseAuthToken, so its data is returned as it is, with no
 * second conversion. A 200 code with data succeeds. Other codes or null data give an ApiException
 * with the server message, parse errors give an ApiException with code -1, and network errors pass
 * through.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 获取阿里云 Token
 * @param platform 平台标识
 * @param env 环境标识
 */
suspend fun ApiClient.getAliyunAuthTokenRequest(platform: String, env: String): Result<AliyunAuthToken> = withContext(Dispatchers.IO) {
    try {
        // org.json builds the body, so the two strings are escaped as JSON values.
        val json = JSONObject().apply {
            put("platform", platform)
            put("env", env)
        }.toString()
        val request = Request.Builder()
            .url("https://api.example/api/v1/auth/aliyun/token")
            .post(json.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            if (responseBody.isNullOrEmpty()) {
                return@withContext Result.failure(IOException("响应为空"))
            }
            return@withContext try {
                val apiResponse = gson.fromJson(responseBody, ApiResponseAuthToken::class.java)
                
                // 检查响应中的 code 字段
                if (apiResponse.code == 200 && apiResponse.data != null) {
                    Result.success(apiResponse.data)
                } else {
                    Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "获取 Token 失败"))
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        return@withContext Result.failure(e)
    }
}
