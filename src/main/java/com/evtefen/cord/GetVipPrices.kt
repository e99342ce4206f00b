/*
 * Fetches the VIP tier price plans with the caller's token and decodes them into
 * VipPricesResponse, using the same envelope checks as the order status query.
 */
package com.evtefen.cord

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * 获取VIP等级价格方案
 */
suspend fun getVipPrices(token: String): Result<VipPricesResponse> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api.example/api/v1/vip/prices")
            .get()
            .addHeader("Authorization", "Bearer $token")

            .build()

        val response = ApiClient.client.newCall(request).execute()
        response.use {
            val body = it.body?.string()

            // A missing or empty body fails with IOException before any parsing is tried.
            if (body.isNullOrEmpty()) {
                return@use Result.failure(IOException("响应为空"))
            }

            try {
                val apiResponse = ApiClient.gson.fromJson(body, ApiResponse::class.java)

                if (apiResponse.code == 200 && apiResponse.data != null) {
                    // Serializing data again and decoding it converts the generic envelope value
                    // into the price model.
                    val dataJson = ApiClient.gson.toJson(apiResponse.data)
                    val prices = ApiClient.gson.fromJson(dataJson, VipPricesResponse::class.java)
                    Result.success(prices)
                } else {
                    Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "获取价格失败"))
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }

    } catch (e: Exception) {
        // Errors thrown by execute, such as a failed connection, arrive here and are returned as
        // they are.
        Result.failure(e)
    }
}
