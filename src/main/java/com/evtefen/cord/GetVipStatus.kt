/*
 * Fetches the caller's VIP status with a bearer-token GET on the IO dispatcher and returns a
 * Result instead of throwing. A thrown network error is passed through as is, an empty body
 * becomes an IOException, and a body that cannot be parsed becomes an ApiException with code -1.
 */
package com.evtefen.cord

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * 获取当前用户VIP状态
 */
suspend fun getVipStatus(token: String): Result<VipStatus> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api.cord.example/api/v1/vip/status")
            .get()
            .addHeader("Authorization", "Bearer $token")
            .build()
        
        ApiClient.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            
            // A null body and an empty string are treated alike, and the labeled return leaves
            // withContext straight away with this failure.
            if (responseBody.isNullOrEmpty()) {
                return@withContext Result.failure(IOException("响应为空"))
            }
            
            try {
                val apiResponse = ApiClient.gson.fromJson(responseBody, ApiResponse::class.java)
                if (apiResponse.code == 200 && apiResponse.data != null) {
                    // Gson first reads data as a generic value, so it is written back to JSON and
                    // parsed again to get a VipStatus.
                    val dataJson = ApiClient.gson.toJson(apiResponse.data)
                    val status = ApiClient.gson.fromJson(dataJson, VipStatus::class.java)
                    Result.success(status)
                } else {
                    Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "获取状态失败"))
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
