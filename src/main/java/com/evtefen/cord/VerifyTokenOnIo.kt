/*
 * Sends a login token with device details to the auth verify endpoint, with no Authorization
 * header, and parses the reply into a LoginResponse. Success needs code 200 and non-null data, and
 * everything else, including thrown errors, returns as a failed Result.
 */
package com.evtefen.cord

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun verifyTokenOnIo(token: String, loginType: Int, deviceId: String, deviceName: String): Result<LoginResponse> {
    return try {
        // The arguments are positional: token and loginType, then three nulls, then the device
        // fields, then the fixed platform string.
        val requestBody = LoginRequest(
            token,
            loginType,
            null,
            null,
            null,
            deviceId,
            deviceName,
            "android"
        )
        val json = ApiClient.gson.toJson(requestBody)

        val request =
            Request.Builder().url("https://service.example/api/v1/auth/verify")
                .post(json.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
                .addHeader("Content-Type", "application/json").build()

        // The blocking execute runs on the caller's thread, and use closes the response.
        ApiClient.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()

            if (responseBody.isNullOrEmpty()) {
                Result.failure(IOException("响应为空"))
            } else {
                try {
                    val apiResponse = ApiClient.gson.fromJson(responseBody, ApiResponse::class.java)
                    if (apiResponse.code == 200 && apiResponse.data != null) {
                        // Here data is a generic Gson map, so it is reserialized and read again as
                        // LoginResponse.
                        Result.success(ApiClient.gson.fromJson(ApiClient.gson.toJson(apiResponse.data), LoginResponse::class.java))
                    } else {
                        Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "请求失败"))
                    }
                } catch (e: Exception) {
                    Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
                }
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
