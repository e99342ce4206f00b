/*
 * Fetches the signed-in user's feedback list over HTTP on the IO dispatcher and returns it as a
 * Result. The bearer token is read from TokenManager at call time. The response is parsed by hand
 * with org.json. HTTP errors, a non-200 envelope code and any thrown exception each become a
 * failure instead of propagating.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * 从云端拉取当前用户的反馈列表。返回包含回复内容的 Result。
 */
suspend fun getFeedbackListRequest(): Result<FeedbackListResponse> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api.example/api/v1/user/feedback")
            .addHeader("Authorization", "Bearer ${TokenManager.getAccessToken()}")
            .get()
            .build()

        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string()
        val code = response.code

        // Success needs both a 2xx status and a non-empty body. Otherwise the HTTP status code is
        // put into the IOException message.
        if (response.isSuccessful && !body.isNullOrEmpty()) {
            val jsonObj = JSONObject(body)
            val respCode = jsonObj.getInt("code")
            // The envelope's own code is checked apart from the HTTP status. For example, HTTP 200
            // with code 401 gives ApiException(401, message).
            if (respCode == 200) {
                val data = jsonObj.getJSONObject("data")
                val total = data.getInt("total")
                val listArray = data.getJSONArray("list")
                val list = mutableListOf<FeedbackItem>()
                // A required field missing from any item makes getInt or getString throw. That is
                // caught below, so one bad item fails the whole list.
                for (i in 0 until listArray.length()) {
                    val item = listArray.getJSONObject(i)
                    // 空字符串和字面量 "null" 都视为没有回复
                    val replyStr = if (item.isNull("reply")) null
                    else item.optString("reply", "").takeIf { it.isNotEmpty() && it != "null" }
                    list.add(
                        FeedbackItem(
                            feedbackId = item.getInt("feedback_id"),
                            title = item.getString("title"),
                            content = item.getString("content"),
                            status = item.getInt("status"),
                            reply = replyStr,
                            createdAt = item.getString("created_at")
                        )
                    )
                }
                // total is the server's count, not list.size.
                Result.success(FeedbackListResponse(total, list))
            } else {
                Result.failure(ApiException(respCode, jsonObj.getString("message")))
            }
        } else {
            Result.failure(IOException("获取反馈列表失败: $code"))
        }
    } catch (e: Exception) {
        // JSON errors and network errors both arrive here and are returned, not rethrown.
        Result.failure(e)
    }
}
