/*
 * Sends a PUT with the optional nickname and avatar serialised by Gson, authorised by a bearer
 * token the caller supplies, and maps the reply into a Result of UserInfo. The response is read
 * once and closed by use. An empty body, a non-200 envelope code or a parse error each become a
 * failure.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendUpdateUserInfo(
    nickname: String?,
    avatar: String?,
    token: String
): Result<UserInfo> = withContext(Dispatchers.IO) {
    return@withContext try {
        val request = UpdateUserInfoRequest(nickname = nickname, avatar = avatar)
        val json = ApiClient.gson.toJson(request)
        val jsonRequestBody = json.toRequestBody("application/json".toMediaTypeOrNull())

        val httpRequest = Request.Builder()
            .url("https://app.example/api/v1/user/info")
            .put(jsonRequestBody)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()

        // use closes the response even when the early returns below leave withContext directly
        // with a failure.
        ApiClient.client.newCall(httpRequest).execute().use { response ->
            val responseBody = response.body?.string()
            if (responseBody.isNullOrEmpty()) {
                return@withContext Result.failure(IOException("响应为空"))
            }

            try {
                val apiResponse = ApiClient.gson.fromJson(responseBody, ApiResponse::class.java)

                // The HTTP status is not checked. A body whose code is 200 but whose data is null
                // is still treated as a failure.
                if (apiResponse.code == 200 && apiResponse.data != null) {
                    // Turning data back into JSON and parsing it again converts whatever Gson
                    // produced for it into a typed UserInfo.
                    val dataJson = ApiClient.gson.toJson(apiResponse.data)
                    val userInfo = ApiClient.gson.fromJson(dataJson, UserInfo::class.java)

                    Result.success(userInfo)
                } else {
                    Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "更新失败"))
                }
            } catch (e: Exception) {
                // Gson failures, including malformed JSON, become an ApiException with code -1.
                // This keeps them apart from network errors, which reach the outer catch.
                return@withContext Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        return@withContext Result.failure(e)
    }

}
