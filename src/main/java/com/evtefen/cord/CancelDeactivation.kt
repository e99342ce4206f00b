/*
 * Withdraws a pending account deactivation by POSTing an empty JSON object with the bearer token,
 * on the IO dispatcher so the blocking execute call stays off the caller's thread. The reply body
 * is read once, parsed as a generic JSON object and turned into a Result: success only for code
 * 200, ApiException otherwise, and any thrown error is returned as a failure, not rethrown.
 */
package com.evtefen.cord

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 撤回注销申请
 * @return Result<Unit> 成功或失败
 */
suspend fun cancelDeactivationRequest(token: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api.example/api/v1/user/deactivate/cancel")
            .post("{}".toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .addHeader("Authorization", "Bearer $token")
            .build()
        ApiClient.client.newCall(request).execute().use { response ->
            val responseStr = response.body?.string()
            if (responseStr.isNullOrEmpty()) return@withContext Result.failure(IOException("响应为空"))
            try {
                val json = ApiClient.gson.fromJson(responseStr, JsonObject::class.java)
                // A missing code field becomes -1, so it falls into the failure branch.
                val code = json.get("code")?.asInt ?: -1
                val message = json.get("message")?.asString ?: "未知错误"

                if (code == 200) {
                    Result.success(Unit)
                } else {
                    Result.failure(ApiException(code, message))
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
