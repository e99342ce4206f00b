/*
 * Loads the profile of the user that owns the given token and decodes the envelope's data into
 * UserInfo, returning the outcome as a Result.
 */
package com.evtefen.cord

import com.google.gson.JsonObject

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

suspend fun getUserInfo(token: String): Result<UserInfo> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api.example/api/v1/user/info")
            .get()
            .addHeader("Authorization", "Bearer $token")

            .build()

        val response = ApiClient.client.newCall(request).execute()
        // use closes the response on every path. return@use leaves only the lambda, so its failure
        // becomes the value of the whole function.
        response.use {
            val body = it.body?.string()

            // The body is checked before the HTTP status, so an error status that carries a JSON
            // body is still reported through its envelope code.
            if (body.isNullOrEmpty()) {
                return@use Result.failure(IOException("响应为空"))
            }

            try {
                val json = ApiClient.gson.fromJson(body, JsonObject::class.java)

                // A missing code or message falls back to -1 and a generic text rather than
                // throwing.
                val code = json.get("code")?.asInt ?: -1
                val message = json.get("message")?.asString ?: "未知错误"
                val dataElement = json.get("data")

                if (code == 200 && dataElement != null && !dataElement.isJsonNull) {
                    val userInfo = ApiClient.gson.fromJson(dataElement, UserInfo::class.java)
                    Result.success(userInfo)
                } else {
                    Result.failure(ApiException(code, message))
                }
            } catch (e: Exception) {
                // Malformed JSON, or data that does not fit UserInfo, is reported as code -1.
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }

    } catch (e: Exception) {
        Result.failure(e)
    }
}
