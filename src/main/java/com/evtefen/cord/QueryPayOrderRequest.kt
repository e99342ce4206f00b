/*
 * Fetches a pay order's state with an authorized GET that passes the order number as the order_no
 * query parameter. A 200 envelope with data is converted into PayOrderQueryResult; anything else
 * becomes a failed Result.
 */
package com.evtefen.cord

import java.io.IOException
import okhttp3.Request

/**
 * 查询支付订单结果。
 */
internal suspend fun queryPayOrderRequest(orderNo: String, accessToken: String): Result<PayOrderQueryResult> {
    return try {
        val url = "https://api.example/api/v1/pay/query?order_no=$orderNo"

        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        ApiClient.client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (body.isNullOrEmpty()) {
                return Result.failure(IOException("响应为空"))
            }

            try {
                val apiResponse = ApiClient.gson.fromJson(body, ApiResponse::class.java)

                // Both checks are needed: a 200 code with null data still fails, using the server
                // message or the default text.
                if (apiResponse.code == 200 && apiResponse.data != null) {
                    val dataJson = ApiClient.gson.toJson(apiResponse.data)
                    Result.success(ApiClient.gson.fromJson(dataJson, PayOrderQueryResult::class.java))
                } else {
                    Result.failure(
                        ApiException(
                            apiResponse.code,
                            apiResponse.message ?: "查询订单失败"
                        )
                    )
                }
            } catch (e: Exception) {
                // Parse errors are wrapped as ApiException with code -1, while network errors
                // reach the outer catch and are returned unchanged.
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
