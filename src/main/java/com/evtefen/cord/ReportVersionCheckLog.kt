/*
 * Serializes a version-check log request with the shared Gson instance and posts it as JSON on the
 * IO dispatcher. It reduces the reply to a Result with no payload. Success needs a non-empty body
 * whose parsed code is 200. An empty body, another code, a parse error or any exception thrown by
 * the call comes back as a failure rather than being thrown.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun reportVersionCheckLogRequest(request: VersionLogRequest): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val json = ApiClient.gson.toJson(request)
        val httpRequest = Request.Builder()
            .url("https://api.example/api/v1/app/version/log")
            .post(json.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()

        // use closes the response on every branch, including when parsing throws.
        ApiClient.client.newCall(httpRequest).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (body.isEmpty()) {
                Result.failure(IOException("响应为空"))
            } else {
                try {
                    val apiResponse = ApiClient.gson.fromJson(body, ApiResponse::class.java)
                    // Only the code field inside the body decides the outcome, because the HTTP
                    // status is never read.
                    if (apiResponse.code == 200) {
                        Result.success(Unit)
                    } else {
                        Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "上报日志失败"))
                    }
                } catch (e: Exception) {
                    // Code -1 marks a body that could not be parsed, as opposed to a code the
                    // server sent.
                    Result.failure(ApiException(-1, "响应解析失败：" + e.message))
                }
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
