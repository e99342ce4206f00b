/*
 * Posts a deactivation request with an optional reason, authorized by the given bearer token, and
 * maps the reply to a Result of DeactivationResponse. The body is parsed once into a generic
 * JsonObject, so code, message and data can be checked before data is turned into the typed
 * response. A missing code becomes -1 and a missing message gets a default text. Network errors
 * and parse errors both end as failures rather than exceptions.
 */
package com.evtefen.cord

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun requestDeactivationRequest(
    token: String,
    reason: String?
): Result<DeactivationResponse> = withContext(Dispatchers.IO) {
    try {
        val requestBody = DeactivationRequest(reason = reason)
        val json = ApiClient.gson.toJson(requestBody)

        val request = Request.Builder()
            .url("https://api.example/api/v1/user/deactivate")
            .post(json.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .addHeader("Authorization", "Bearer $token")
            .build()

        ApiClient.client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()

            if (body.isEmpty()) {
                Result.failure(IOException("响应为空"))
            } else {
                try {
                    val jsonObject = ApiClient.gson.fromJson(body, JsonObject::class.java)
                    // asInt throws if code is not numeric, and the catch below turns that into
                    // ApiException(-1, ...).
                    val code = jsonObject.get("code")?.asInt ?: -1
                    val message = jsonObject.get("message")?.asString ?: "未知错误"
                    val data = jsonObject.get("data")

                    // Both conditions are needed: a reply with code 200 and "data": null fails as
                    // ApiException(200, message), and so does one with no data key at all.
                    if (code == 200 && data != null && !data.isJsonNull) {
                        Result.success(ApiClient.gson.fromJson(data, DeactivationResponse::class.java))
                    } else {
                        Result.failure(ApiException(code, message))
                    }
                } catch (e: Exception) {
                    Result.failure(ApiException(-1, "响应解析失败：" + e.message))
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions from execute, such as an IOException when the network fails, are returned
        // unchanged.
        Result.failure(e)
    }
}
