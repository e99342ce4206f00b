/*
 * Exchanges a refresh token for new tokens. The refresh token is sent in the Authorization header
 * as a Bearer value, and the JSON body carries only device_id. The envelope is unwrapped as in the
 * other auth calls: a 200 code with data becomes TokenRefreshResponse, and every other outcome
 * becomes a failed Result.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName
import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 刷新Token请求数据模型
 */
data class RefreshTokenRequest(
    @SerializedName("refresh_token")
    val refreshToken: String
)

internal suspend fun refreshTokenRequest(
    refreshToken: String,
    deviceId: String
): Result<TokenRefreshResponse> {
    return try {
        // The body is built with org.json rather than Gson, so the key name is spelled out
        // literally here.
        val jsonObject = JSONObject().apply {
            put("device_id", deviceId)
        }
        val jsonBody = jsonObject.toString()

        val request = Request.Builder()
            .url("https://api.example/api/v1/auth/refresh")
            .post(
                jsonBody.toRequestBody(ApiClient.JSON_MEDIA_TYPE)
            )
            .addHeader("Authorization", "Bearer $refreshToken")
            .build()

        ApiClient.client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (body.isNullOrEmpty()) {
                return Result.failure(IOException("响应为空"))
            }

            try {
                val apiResponse = ApiClient.gson.fromJson(body, ApiResponse::class.java)

                // For example, code 401 with a message gives ApiException(401, message), while
                // code 200 with null data fails with the default message.
                if (apiResponse.code == 200 && apiResponse.data != null) {
                    val dataJson = ApiClient.gson.toJson(apiResponse.data)
                    Result.success(
                        ApiClient.gson.fromJson(
                            dataJson,
                            TokenRefreshResponse::class.java
                        )
                    )
                } else {
                    Result.failure(
                        ApiException(
                            apiResponse.code,
                            apiResponse.message ?: "刷新 Token 失败"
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
