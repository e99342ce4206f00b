/*
 * Posts a feedback entry as JSON to the user feedback endpoint on the IO dispatcher and turns the
 * reply into a Result. The body is built with org.json and sent with the shared ApiClient client,
 * using a bearer token read from TokenManager at call time. The reply is then parsed field by
 * field into a FeedbackResponse.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun submitFeedbackRequest(
    title: String,
    content: String,
    contactInfo: String?
): Result<FeedbackResponse> = withContext(Dispatchers.IO) {
    try {
        val jsonBody = JSONObject().apply {
            put("title", title)
            put("content", content)
            // When contactInfo is null, the contact_info key is left out of the JSON entirely
            // rather than sent as a null value.
            if (contactInfo != null) {
                put("contact_info", contactInfo)
            }
        }

        val requestBody = jsonBody.toString()
        val request = Request.Builder()
            .url("https://app.example/api/v1/user/feedback")
            .addHeader("Authorization", "Bearer ${TokenManager.getAccessToken()}")
            .addHeader("Content-Type", "application/json")
            .post(requestBody.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()

        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string()

        // A non-2xx status, or a missing or empty body, ends in an IOException carrying the HTTP
        // status; the JSON envelope is parsed only otherwise.
        if (response.isSuccessful && !body.isNullOrEmpty()) {
            val json = JSONObject(body)
            val code = json.getInt("code")
            // The envelope's own code field decides success, not the HTTP status. For example,
            // HTTP 200 with code 400 yields an ApiException built from that code and the message.
            if (code == 200) {
                val data = json.getJSONObject("data")
                val feedback = FeedbackResponse(
                    feedbackId = data.getInt("feedback_id"),
                    title = data.getString("title"),
                    content = data.getString("content"),
                    status = data.getInt("status"),
                    createdAt = data.getString("created_at")
                )
                Result.success(feedback)
            } else {
                val message = json.getString("message")
                Result.failure(ApiException(code, message))
            }
        } else {
            Result.failure(IOException("提交反馈失败: ${response.code}"))
        }
    } catch (e: Exception) {
        // Network errors and the org.json exceptions for missing or mistyped keys all end here, so
        // callers get a failure instead of a throw.
        Result.failure(e)
    }
}
