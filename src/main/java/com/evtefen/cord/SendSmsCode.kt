/*
 * Posts a phone number to request an SMS verification code and decodes the reply into an
 * SmsCodeResponse. The body is first parsed into the generic ApiResponse. Its data is then
 * serialized back to JSON and parsed again as SmsCodeResponse, and this round trip turns whatever
 * Gson built for data into the typed class. Empty bodies, non-200 codes, null data and network
 * exceptions all come back as failures.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 发送短信验证码
 * 调用 POST /api/v1/auth/sms/send
 */
internal suspend fun sendSmsCode(phone: String): Result<SmsCodeResponse> = withContext(Dispatchers.IO) {
    try {
        val requestBody = JSONObject().apply {
            put("phone", phone)
        }.toString()

        val request = Request.Builder()
            .url("https://api.example/api/v1/auth/sms/send")
            .post(requestBody.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()

        // use closes the response whether parsing succeeds or throws.
        ApiClient.client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()

            if (body.isEmpty()) {
                Result.failure(IOException("响应为空"))
            } else {
                try {
                    val apiResponse = ApiClient.gson.fromJson(body, ApiResponse::class.java)
                    val data = apiResponse.data

                    // A reply with code 200 but null data still fails, as ApiException(200,
                    // message or the default text).
                    if (apiResponse.code == 200 && data != null) {
                        Result.success(ApiClient.gson.fromJson(ApiClient.gson.toJson(data), SmsCodeResponse::class.java))
                    } else {
                        Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "发送失败"))
                    }
                } catch (e: Exception) {
                    // Any parse error becomes an ApiException with code -1.
                    Result.failure(ApiException(-1, "响应解析失败：" + e.message))
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions from execute, such as an IOException on network failure, are returned
        // unwrapped rather than as ApiException.
        Result.failure(e)
    }
}
