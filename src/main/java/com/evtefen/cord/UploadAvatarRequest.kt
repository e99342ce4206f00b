/*
 * Uploads an image file as a multipart form to the avatar endpoint on the IO dispatcher and
 * returns the avatar value the server reports. The content type is picked from the file extension,
 * and the request carries a bearer token the caller supplies. The reply is unwrapped from the
 * shared ApiResponse envelope through Gson into an AvatarUploadResponse.
 */
package com.evtefen.cord

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun uploadAvatarRequest(imageFile: File, token: String): Result<String> =
    withContext(Dispatchers.IO) {

        try {
            // 根据文件后缀名设置 MediaType
            val extension = imageFile.extension.lowercase()
            // Matching ignores case because of lowercase(). For example, photo.PNG gives
            // image/png, while webp or a file with no extension falls back to image/jpeg.
            val mediaType = when (extension) {
                "png" -> "image/png"
                "gif" -> "image/gif"
                "jpg", "jpeg" -> "image/jpeg"
                else -> "image/jpeg"  // 默认
            }.toMediaTypeOrNull()

            // 创建 multipart 请求体，只包含头像文件
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "avatar",
                    imageFile.name,
                    imageFile.asRequestBody(mediaType)
                )
                .build()

            // No Content-Type header is added here. OkHttp takes the type, including the multipart
            // boundary, from the body itself.
            val request = Request.Builder()
                .url("https://app.example/api/v1/user/avatar")
                .post(multipartBody)
                .addHeader("Authorization", "Bearer $token")
                .build()

            ApiClient.client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()

                // The HTTP status is never checked. Only an empty body or the envelope code
                // decides the outcome.
                if (responseBody.isNullOrEmpty()) {
                    return@withContext Result.failure(IOException("响应为空"))
                }

                try {
                    val apiResponse =
                        ApiClient.gson.fromJson(responseBody, ApiResponse::class.java)
                    if (apiResponse.code == 200 && apiResponse.data != null) {
                        // 假设后端返回的数据格式为 { "avatar": "xxx.png" }
                        val avatarData = ApiClient.gson.toJson(apiResponse.data)
                        val uploadResponse =
                            ApiClient.gson.fromJson(avatarData, AvatarUploadResponse::class.java)
                        // Only the avatar field of the re-parsed data is returned; any other
                        // fields the server sends are dropped.
                        Result.success(uploadResponse.avatar)
                    } else {
                        Result.failure(
                            ApiException(
                                apiResponse.code,
                                apiResponse.message ?: "上传头像失败"
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Parse errors, including data that does not fit AvatarUploadResponse, become
                    // an ApiException with code -1. File read and network errors raised during
                    // execute go to the outer catch instead.
                    Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    }
