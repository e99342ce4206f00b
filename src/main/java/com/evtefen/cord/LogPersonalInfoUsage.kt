/*
 * Records one use of personal information by sending a JSON POST with a bearer token on the IO
 * dispatcher, and returns Result<Unit>. The body is built first and then sent. The reply envelope
 * is checked only for code 200, and any data it carries is ignored. Failures take the same three
 * paths as the other calls: a thrown exception is passed through, an empty body gives an
 * IOException, and JSON that cannot be parsed gives ApiException(-1).
 */
package com.evtefen.cord

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 记录个人信息使用日志
 */
suspend fun logPersonalInfoUsage(
    token: String,
    infoType: String,
    scenario: String,
    deviceInfo: Map<String, String>?
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val jsonBody = JSONObject().apply {
            put("info_type", infoType)
            put("scenario", scenario)
            // A null map leaves device_info out entirely, while an empty map still sends it, as in
            // {"device_info":{}}.
            deviceInfo?.let {
                put("device_info", JSONObject().apply {
                    it.forEach { (k, v) -> put(k, v) }
                })
            }
        }
        
        val requestBody = jsonBody.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE)
        
        val request = Request.Builder()
            .url("https://api.cord.example/api/v1/user/personal-info/log")
            .post(requestBody)
            .addHeader("Authorization", "Bearer $token")
            .build()
        
        ApiClient.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            
            if (responseBody.isNullOrEmpty()) {
                return@withContext Result.failure(IOException("响应为空"))
            }
            
            try {
                val apiResponse = ApiClient.gson.fromJson(responseBody, ApiResponse::class.java)
                // Unlike the VIP status call, success here does not require a non-null data field.
                if (apiResponse.code == 200) {
                    Result.success(Unit)
                } else {
                    Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "记录失败"))
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
