/*
 * Posts an offline token, with the access token as a Bearer credential, and folds the reply into a
 * Result. Network errors, empty bodies, non-200 codes and parse errors all come back as failures
 * instead of being thrown.
 */
package com.evtefen.cord

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun verifyOfflineTokenOnIo(offlineToken: String, accessToken: String): Result<OfflineTokenVerifyResult> {
    return try {
        val requestBody = VerifyOfflineTokenRequest(offlineToken)
        val json = ApiClient.gson.toJson(requestBody)
        val request =
            Request.Builder().url("https://service.example/api/v1/vip/verify-offline-token")
                .post(json.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
                .addHeader("Authorization", "Bearer $accessToken")
                .addHeader("Content-Type", "application/json").build()

        // execute blocks until the response arrives, and use closes the response afterward.
        ApiClient.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()

            // The HTTP status is not checked here, and an absent or empty body fails before any
            // parsing.
            if (responseBody.isNullOrEmpty()) {
                Result.failure(IOException("响应为空"))
            } else {
                try {
                    val apiResponse = ApiClient.gson.fromJson(responseBody, ApiResponse::class.java)

                    if (apiResponse.code == 200 && apiResponse.data != null) {
                        // 将数据转换为OfflineTokenVerifyResult对象
                        val dataJson = ApiClient.gson.toJson(apiResponse.data)
                        // Because the raw ApiResponse class is used, Gson leaves data as a generic
                        // map, so it takes a JSON round trip to become this type.
                        val verifyResult = ApiClient.gson.fromJson(dataJson, OfflineTokenVerifyResult::class.java)
                        return Result.success(verifyResult)
                    } else {
                        return Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "验证失败"))
                    }
                } catch (e: Exception) {
                    // Code -1 separates malformed bodies from codes the server sent.
                    return Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
                }
            }
        }
    } catch (e: Exception) {
        return Result.failure(e)
    }
}
