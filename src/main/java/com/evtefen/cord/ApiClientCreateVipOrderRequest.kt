/*
 * Creates a VIP subscription order by POSTing the VIP type and pay method as JSON on the IO
 * dispatcher, with the caller's token in a Bearer header. Success depends only on the body's code
 * field being 200 with non-null data, not on the HTTP status. The data is then read again as
 * CreateVipOrderResponse. An empty body, failed parsing and a network error each lead to a
 * different kind of failure.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 创建 VIP 订阅订单
 */
suspend fun ApiClient.createVipOrderRequest(vipType: Int, payMethod: String, token: String): Result<CreateVipOrderResponse> = withContext(Dispatchers.IO) {
    try {
        // 构建请求 JSON
        val orderRequest = CreateVipOrderRequest(vipType, payMethod)
        val json = gson.toJson(orderRequest)

        val request = Request.Builder()
            .url("https://api.example/api/v1/vip/order/create")
            .post(json.toRequestBody(JSON_MEDIA_TYPE))
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            if (responseBody.isNullOrEmpty()) {
                return@withContext Result.failure(IOException("响应为空"))
            }

            // There is no explicit return here: the value of this try becomes the result of use,
            // and then the result of withContext.
            try {
                val apiResponse = gson.fromJson(responseBody, ApiResponse::class.java)

                if (apiResponse.code == 200 && apiResponse.data != null) {
                    // 直接将 data 转换为目标类型
                    val jsonStr = gson.toJson(apiResponse.data)
                    val data = gson.fromJson(jsonStr, CreateVipOrderResponse::class.java)
                    Result.success(data)
                } else {
                    Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "创建订单失败"))
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
