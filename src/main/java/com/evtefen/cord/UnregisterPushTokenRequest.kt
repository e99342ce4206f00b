package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun unregisterPushTokenRequest(
    deviceId: String,
    provider: String? = null
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val jsonBody = JSONObject().apply {
            put("device_id", deviceId)
            // Provider defaults to null, and then the key is left out of the body.
            if (provider != null) {
                put("provider", provider)
            }
        }

        val requestBody = jsonBody.toString()
        val request = Request.Builder()
            .url("https://app.example/api/v1/push/unregister")
            .addHeader("Authorization", "Bearer ${TokenManager.getAccessToken()}")
            .addHeader("Content-Type", "application/json")
            .post(requestBody.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()

        val response = ApiClient.client.newCall(request).execute()

        // Only the HTTP status decides the result. The response body is never read, only closed so
        // its connection is released; status and code stay readable after close.
        response.close()
        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            Result.failure(IOException("注销推送令牌失败: ${response.code}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
