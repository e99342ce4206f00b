/*
 * Changes the user's password with a PUT whose JSON body is a serialized ChangePasswordRequest,
 * sent with the bearer token on the IO dispatcher. The reply is mapped onto ApiResponse and turned
 * into a Result: success for code 200, otherwise ApiException carrying the server message or a
 * fixed fallback.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull

suspend fun changePassword(oldPassword: String?, newPassword: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val requestData = ChangePasswordRequest(oldPassword, newPassword)
            val jsonBody = ApiClient.gson.toJson(requestData)

            val requestBody = jsonBody.toRequestBody("application/json".toMediaTypeOrNull())

            val request = Request.Builder()
                .url("https://api.example/api/v1/user/password")
                .put(requestBody)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Content-Type", "application/json")
                .build()

            ApiClient.client.newCall(request).execute().use { response ->
                val responseStr = response.body?.string()
                // An empty or missing body returns an IOException from withContext directly;
                // because use is inline, the response is still closed on this early exit.
                if (responseStr.isNullOrEmpty()) return@withContext Result.failure(IOException("响应为空"))

                try {
                    val apiResponse = ApiClient.gson.fromJson(responseStr, ApiResponse::class.java)
                    if (apiResponse.code == 200) {
                        Result.success(Unit)
                    } else {
                        Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "修改密码失败"))
                    }
                } catch (e: Exception) {
                    // Malformed JSON becomes ApiException with code -1, which keeps it apart from
                    // network errors, which the outer catch returns unchanged.
                    Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
