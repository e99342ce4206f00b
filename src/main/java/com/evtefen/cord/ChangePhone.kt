/*
 * Replaces the account's phone number with a verification token obtained earlier, sending it as a
 * ChangePhoneRequest in a PUT with the bearer token on the IO dispatcher. The reply is parsed as a
 * generic JSON object, and a successful Result carries the new number from data.phone. Every other
 * outcome becomes a failed Result instead of a thrown exception.
 */
package com.evtefen.cord

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 更换手机号
 * 使用 verifyToken 替换当前手机号
 * @param verifyToken 验证令牌
 * @return Result<String> 成功时返回新手机号，失败时返回异常
 */
suspend fun changePhone(verifyToken: String, token: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        // 1. 构建请求体
        val requestBody = ChangePhoneRequest(verifyToken)
        val jsonBody = ApiClient.gson.toJson(requestBody)

        // 2. 构造PUT请求
        val request = Request.Builder()
            .url("https://api.example/api/v1/user/phone")
            .put(jsonBody.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .addHeader("Authorization", "Bearer $token")
            .build()

        // 3. 执行请求并处理响应
        ApiClient.client.newCall(request).execute().use { response ->
            val responseStr = response.body?.string()
            if (responseStr.isNullOrEmpty()) return@withContext Result.failure(IOException("响应为空"))

            // 4. 解析响应JSON
            try {
                val json = ApiClient.gson.fromJson(responseStr, JsonObject::class.java)
                val code = json.get("code")?.asInt ?: -1
                val message = json.get("message")?.asString ?: "未知错误"
                val data = json.get("data")

                // Code 200 alone is not enough: a missing or JSON-null data field also takes the
                // failure branch and reports the server's code and message.
                if (code == 200 && data != null && !data.isJsonNull) {
                    val dataObj = data.asJsonObject
                    // A data object without phone still succeeds with an empty string, while a
                    // data value that is not an object throws and becomes a parse failure.
                    val newPhone = dataObj.get("phone")?.asString ?: ""
                    Result.success(newPhone)
                } else {
                    // 5. 请求失败，返回对应错误信息
                    Result.failure(ApiException(code, message))
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        // 6. 捕获未知异常
        Result.failure(e)
    }
}
