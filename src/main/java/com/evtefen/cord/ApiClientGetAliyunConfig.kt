/*
 * Loads the Aliyun configuration for a platform and env with a GET on the IO dispatcher, parsing
 * the body as ApiResponseConfig and returning its data directly. Failures follow the same scheme
 * as the token call: a non-200 code or null data gives an ApiException, unreadable JSON gives code
 * -1, and an empty body gives an IOException.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 获取阿里云配置
 * @param platform 平台标识
 * @param env 环境标识
 */
suspend fun ApiClient.getAliyunConfigRequest(platform: String, env: String): Result<AliyunConfig> = withContext(Dispatchers.IO) {
    try {
        // platform and env go into the query string exactly as given, with no URL encoding.
        val url = "https://api.example/api/v1/auth/aliyun/config?platform=$platform&env=$env"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            if (responseBody.isNullOrEmpty()) {
                return@withContext Result.failure(IOException("响应为空"))
            }
            return@withContext try {
                val apiResponse = gson.fromJson(responseBody, ApiResponseConfig::class.java)
                
                // 检查响应中的 code 字段
                if (apiResponse.code == 200 && apiResponse.data != null) {
                    Result.success(apiResponse.data)
                } else {
                    Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "获取配置失败"))
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        return@withContext Result.failure(e)
    }
}
