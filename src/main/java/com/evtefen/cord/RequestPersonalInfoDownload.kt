/*
 * Asks the server to prepare a personal-info download for the given email, using the access token
 * that TokenManager holds when the call runs. It builds the body with org.json, and unlike the
 * other callers it checks the HTTP status. Fields are read with strict getters, so a missing or
 * mistyped field throws. The outer catch returns that exception unchanged.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun requestPersonalInfoDownload(
    email: String
): Result<PersonalInfoDownloadResponse> = withContext(Dispatchers.IO) {
    try {
        val requestBody = JSONObject().apply {
            put("email", email)
        }.toString()

        val request = Request.Builder()
            .url("https://api.example/api/v1/user/personal-info/download-request")
            .addHeader("Authorization", "Bearer ${TokenManager.getAccessToken()}")
            .addHeader("Content-Type", "application/json")
            .post(requestBody.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()

        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string()

        // A non-2xx status or an empty body fails with an IOException holding the HTTP status
        // code, for example 401, before any JSON is read.
        if (!response.isSuccessful || body.isNullOrEmpty()) {
            return@withContext Result.failure(IOException("申请下载个人信息失败: ${response.code}"))
        }

        val json = JSONObject(body)
        // getInt throws JSONException when code is absent, and that exception reaches the outer
        // catch unwrapped.
        val code = json.getInt("code")
        if (code != 200) {
            return@withContext Result.failure(ApiException(code, json.getString("message")))
        }

        // data must contain request_id, email, status and message; any missing key throws and the
        // whole call fails.
        val data = json.getJSONObject("data")
        val result = PersonalInfoDownloadResponse(
            requestId = data.getInt("request_id"),
            email = data.getString("email"),
            status = data.getInt("status"),
            message = data.getString("message")
        )
        Result.success(result)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
