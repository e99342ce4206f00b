/*
 * Logs in with phone and password by POSTing a JSON body to the verify endpoint with no
 * Authorization header, and returns the parsed LoginResponse on success. The reply is read as a
 * raw Gson JsonObject, so a missing code, message or data field does not fail the whole parse.
 * Every failure is returned as a Result and never thrown.
 */
package com.evtefen.cord

import com.google.gson.JsonObject

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 手机号密码登录
 */
suspend fun loginWithPassword(
    phone: String,
    password: String,
    deviceId: String,
    deviceName: String
): Result<LoginResponse> = withContext(Dispatchers.IO) {
    try {
        val jsonBody = JSONObject().apply {
            // login_type 3 and device_type "android" are fixed, so only the four parameters change
            // from call to call.
            put("login_type", 3)
            put("phone", phone)
            put("password", password)
            put("device_id", deviceId)
            put("device_name", deviceName)
            put("device_type", "android")
        }
        
        val requestBody = jsonBody.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE)
        
        val request = Request.Builder()
            .url("https://api.cord.example/api/v1/auth/verify")
            .post(requestBody)
            .build()
        
        ApiClient.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            
            if (responseBody.isNullOrEmpty()) {
                return@withContext Result.failure(IOException("响应为空"))
            }
            
            try {
                val root = ApiClient.gson.fromJson(responseBody, JsonObject::class.java)
                // A missing code becomes -1. A code that is present but not numeric makes asInt
                // throw, and the catch below turns that into ApiException(-1).
                val code = root.get("code")?.asInt ?: -1
                val message = root.get("message")?.asString ?: "未知错误"
                val dataElement = root.get("data")
                
                // A JSON null is a JsonNull element, not a Kotlin null, so both checks are needed.
                // For example, {"code":200,"data":null} returns ApiException(200, message).
                if (code == 200 && dataElement != null && !dataElement.isJsonNull) {
                    val loginData = ApiClient.gson.fromJson(dataElement, LoginResponse::class.java)
                    Result.success(loginData)
                } else {
                    Result.failure(ApiException(code, message))
                }
            } catch (e: Exception) {
                Result.failure(ApiException(-1, "响应解析失败：${e.message}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
