/*
 * Logs in with a phone number and SMS code by posting a JSON LoginRequest to the auth verify
 * endpoint. The reply is read as an ApiResponse envelope, and only a 200 code with non-null data
 * becomes a LoginResponse. Transport errors, empty bodies, server error codes and parse errors are
 * all returned as failed Results rather than thrown.
 */
package com.evtefen.cord

import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun loginWithSmsCodeRequest(
    phone: String,
    code: String,
    deviceId: String,
    deviceName: String
): Result<LoginResponse> {
    return try {
        // loginType is fixed at 2 and deviceType at "android" on every call; only the phone, code
        // and device fields vary.
        val request = LoginRequest(
            loginType = 2,
            phone = phone,
            verifyCode = code,
            deviceId = deviceId,
            deviceName = deviceName,
            deviceType = "android"
        )

        val json = ApiClient.gson.toJson(request)
        val requestBody = json.toRequestBody(ApiClient.JSON_MEDIA_TYPE)

        val httpRequest = Request.Builder()
            .url("https://api.example/api/v1/auth/verify")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .build()

        // use closes the response on every path, including the early empty-body return, which
        // leaves the whole function from inside this inline lambda.
        ApiClient.client.newCall(httpRequest).execute().use { response ->
            val body = response.body?.string()
            if (body.isNullOrEmpty()) {
                return Result.failure(IOException("响应为空"))
            }

            try {
                val apiResponse = ApiClient.gson.fromJson(body, ApiResponse::class.java)

                if (apiResponse.code == 200 && apiResponse.data != null) {
                    // data is written back to JSON and read as LoginResponse.
                    Result.success(ApiClient.gson.fromJson(ApiClient.gson.toJson(apiResponse.data), LoginResponse::class.java))
                } else {
                    Result.failure(
                        ApiException(
                            apiResponse.code,
                            apiResponse.message ?: "登录失败"
                        )
                    )
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
