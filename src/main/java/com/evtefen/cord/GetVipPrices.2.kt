package com.evtefen.cord

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * 获取VIP等级价格方案
 */
suspend fun getVipPrices(token: String): Result<VipPricesResponse> = withContext(Dispatchers.IO) {
    // Network or I/O errors from the call are returned as a failure, never thrown to the caller.
    try {
        val request = Request.Builder()
            .url("https://api.cord.example/api/v1/vip/prices")
            .get()
            .addHeader("Authorization", "Bearer $token")
            .build()
        
        ApiClient.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            
            // A missing or empty body fails before parsing. Only the body's code, not the HTTP
            // status, decides success.
            if (responseBody.isNullOrEmpty()) {
                return@withContext Result.failure(IOException("响应为空"))
            }
            
            try {
                val apiResponse = ApiClient.gson.fromJson(responseBody, ApiResponse::class.java)
                if (apiResponse.code == 200 && apiResponse.data != null) {
                    // Re-serializing data turns whatever form ApiResponse gave it into JSON that
                    // can be read as VipPricesResponse.
                    val dataJson = ApiClient.gson.toJson(apiResponse.data)
                    val prices = ApiClient.gson.fromJson(dataJson, VipPricesResponse::class.java)
                    Result.success(prices)
                } else {
                    Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "获取价格失败"))
                }
            } catch (e: Exception) {
                // Parse errors use code -1 so they are not confused with server codes.
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
