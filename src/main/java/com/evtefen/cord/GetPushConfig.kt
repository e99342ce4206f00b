/*
 * Fetches push provider settings from the server and turns the OPPO entry, if present, into a
 * PushConfigResponse. The call runs blocking on the IO dispatcher and authenticates with the
 * current access token. Every outcome is returned as a Result instead of being thrown: an HTTP
 * error, a non-200 envelope code and a JSON error each become a failure.
 */
package com.evtefen.cord

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/**
 * 获取 OPPO 推送配置
 * GET /api/v1/config/push
 */
suspend fun getPushConfigRequest(): Result<PushConfigResponse> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api.example/api/v1/config/push")
            .addHeader("Authorization", "Bearer ${TokenManager.getAccessToken()}")
            .addHeader("Content-Type", "application/json")
            .get()
            .build()

        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string()

        // The envelope is parsed only for 2xx responses with a body. For any other status, such as
        // 401, that number goes into the failure message.
        if (response.isSuccessful && body != null) {
            val json = JSONObject(body)
            // A missing code, data, providers or message key makes getInt or getJSONObject throw,
            // and the outer catch returns that exception as the failure.
            val code = json.getInt("code")
            if (code == 200) {
                val data = json.getJSONObject("data")
                val providers = data.getJSONObject("providers")

                // 获取 OPPO 配置
                val oppoConfig = if (providers.has("oppo")) {
                    val oppo = providers.getJSONObject("oppo")
                    OppoPushConfig(
                        appKey = oppo.getString("app_key"),
                        appSecret = oppo.getString("app_secret"),
                        masterSecret = oppo.optString("master_secret", "")
                    )
                } else {
                    null
                }

                Result.success(PushConfigResponse(oppoConfig = oppoConfig))
            } else {
                val message = json.getString("message")
                Result.failure(IOException("获取推送配置失败: $message"))
            }
        } else {
            Result.failure(IOException("获取推送配置失败: ${response.code}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
