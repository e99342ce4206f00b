/*
 * Registers this device's push token with the server. The JSON body carries the device, provider,
 * platform and app version, and the current access token from TokenManager goes in a Bearer
 * header.
 */
package com.evtefen.cord

import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 注册推送 Token（POST /push/register）。
 */
internal suspend fun registerPushTokenRequest(
    deviceId: String,
    pushToken: String,
    provider: String,
    deviceType: String,
    appVersion: String
): Result<Unit> {
    return try {
        val jsonObject = JSONObject().apply {
            put("device_id", deviceId)
            put("push_token", pushToken)
            put("provider", provider)
            put("device_type", deviceType)
            put("app_version", appVersion)
        }
        val jsonBody = jsonObject.toString()

        val request = Request.Builder()
            .url("https://api.example/api/v1/push/register")
            .addHeader("Authorization", "Bearer ${TokenManager.getAccessToken()}")
            .addHeader("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()

        val response = ApiClient.client.newCall(request).execute()
        // The body is read only to consume it; its content is ignored.
        response.body?.string()
        // Success depends only on the HTTP status, not on an envelope code, so any 2xx status
        // counts as registered and any other status fails with that code in the message.
        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            Result.failure(IOException("注册推送令牌失败: ${response.code}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
