/*
 * Asks the server whether a newer Android build exists by sending the version name, version code
 * and channel as GET query parameters on the IO dispatcher. Every outcome becomes a Result.
 * Network exceptions pass through unchanged, an empty body gives an IOException, and a body whose
 * code is not 200 or whose data is null gives an ApiException.
 */
package com.evtefen.cord

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 检查版本更新
 * @param currentVersion 当前版本号
 * @param currentVersionCode 当前版本编码
 * @param channel 渠道
 */
suspend fun ApiClient.checkVersionUpdateRequest(
    currentVersion: String,
    currentVersionCode: Int,
    channel: String
): Result<VersionInfoResponse> = withContext(Dispatchers.IO) {
    try {
        val url = "https://api.example/api/v1/app/version?platform=android&current_version=$currentVersion&version_code=$currentVersionCode&channel=$channel"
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
                val apiResponse = gson.fromJson(responseBody, ApiResponse::class.java)
                
                if (apiResponse.code == 200 && apiResponse.data != null) {
                    // data is written back to JSON and read again as VersionInfoResponse, because
                    // ApiResponse is parsed without the target type.
                    val jsonStr = gson.toJson(apiResponse.data)
                    val data = gson.fromJson(jsonStr, VersionInfoResponse::class.java)
                    Result.success(data)
                } else {
                    Result.failure(ApiException(apiResponse.code, apiResponse.message ?: "检查更新失败"))
                }
            } catch (e: Exception) {
                // Parse errors get code -1, which keeps them apart from the codes the server
                // sends.
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        return@withContext Result.failure(e)
    }
}
