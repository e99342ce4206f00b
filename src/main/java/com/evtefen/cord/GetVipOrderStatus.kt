/*
 * Queries the state of one VIP order by its order number and returns a Result that carries either
 * a VipOrderStatus or the failure.
 */
package com.evtefen.cord

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

suspend fun getVipOrderStatus(orderNo: String, token: String): Result<VipOrderStatus> =
    withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.example/api/v1/vip/order/$orderNo")
                .get()
                .addHeader("Authorization", "Bearer $token")
                .build()

            val response = ApiClient.client.newCall(request).execute()
            response.use {
                val body = it.body?.string()

                if (body.isNullOrEmpty()) {
                    return@use Result.failure(IOException("响应为空"))
                }

                try {
                    // The envelope is read generically first. Its data is then written back to
                    // JSON and decoded again as VipOrderStatus, which turns the generic value into
                    // the concrete type.
                    val apiResponse = ApiClient.gson.fromJson(body, ApiResponse::class.java)

                    // A 200 code with null data counts as a failure, and a null message falls back
                    // to a fixed text.
                    if (apiResponse.code == 200 && apiResponse.data != null) {
                        val dataJson = ApiClient.gson.toJson(apiResponse.data)
                        val status = ApiClient.gson.fromJson(dataJson, VipOrderStatus::class.java)
                        Result.success(status)
                    } else {
                        Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "查询订单失败"))
                    }
                } catch (e: Exception) {
                    // Parse errors become ApiException with code -1, while network errors from
                    // execute reach the outer catch unchanged.
                    Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
                }
            }

        } catch (e: Exception) {
            Result.failure(e)
        }
    }
