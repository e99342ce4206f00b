/*
 * Asks the server for the account's deactivation status with a bearer token, running the blocking
 * call on the IO dispatcher. Unlike the article calls, it reads the body as a loose JsonObject.
 * Each result is built as an if/else value instead of returning early.
 */
package com.evtefen.cord

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 查询账号注销状态 API
 *
 * GET /api/v1/user/deactivate/status
 * 需要 Authorization: Bearer <access_token>
 */
suspend fun getDeactivationStatusRequest(token: String): Result<DeactivationStatus> = withContext(Dispatchers.IO) {
    return@withContext try {
        val request = Request.Builder()
            .url("https://api.example/api/v1/user/deactivate/status")
            .get()
            .addHeader("Authorization", "Bearer $token")
            .build()

        ApiClient.client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (body.isNullOrEmpty()) {
                Result.failure(IOException("响应为空"))
            } else {
                try {
                    val json = ApiClient.gson.fromJson(body, JsonObject::class.java)
                    // Missing fields fall back to defaults, so a body of {"message":"x"} gives
                    // ApiException(-1, "x").
                    val code = json.get("code")?.asInt ?: -1
                    val message = json.get("message")?.asString ?: "未知错误"
                    val dataElement = json.get("data")
                    // A JSON null in data counts as absent, so code 200 with data null still
                    // fails.
                    if (code == 200 && dataElement != null && !dataElement.isJsonNull) {
                        Result.success(ApiClient.gson.fromJson(dataElement, DeactivationStatus::class.java))
                    } else {
                        Result.failure(ApiException(code, message))
                    }
                } catch (e: Exception) {
                    Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
                }
            }
        }
    } catch (e: Exception) {
        // Network and request errors thrown outside the parse block are returned as they are.
        Result.failure(e)
    }
}
