/*
 * Groups the authentication requests under one object. Each suspend function passes its arguments
 * to a top-level request function of com.evtefen.cord and returns that function's result
 * unchanged.
 */
package com.evtefen.cord.auth

import com.evtefen.cord.loginWithSmsCodeRequest
import com.evtefen.cord.refreshTokenRequest
import com.evtefen.cord.verifyOfflineTokenWithToken
import com.evtefen.cord.verifyTokenOnIo

/**
 * 认证接口，转交给 com.evtefen.cord 中的请求函数
 */
object AuthApiClient {
    suspend fun verifyToken(token: String, loginType: Int, deviceId: String, deviceName: String) = verifyTokenOnIo(token, loginType, deviceId, deviceName)
    suspend fun sendSmsCode(phone: String) = com.evtefen.cord.sendSmsCode(phone)
    suspend fun loginWithSmsCode(phone: String, code: String, deviceId: String, deviceName: String) = loginWithSmsCodeRequest(phone, code, deviceId, deviceName)
    suspend fun loginWithPassword(phone: String, password: String, deviceId: String, deviceName: String) = com.evtefen.cord.loginWithPassword(phone, password, deviceId, deviceName)
    suspend fun refreshToken(refreshToken: String, deviceId: String) = refreshTokenRequest(refreshToken, deviceId)
    /**
     * The wrapper takes the access token first, but the request function takes the offline token
     * first, so the arguments must stay swapped here.
     */
    suspend fun verifyOfflineToken(accessToken: String, offlineToken: String) = verifyOfflineTokenWithToken(offlineToken, accessToken)
}
