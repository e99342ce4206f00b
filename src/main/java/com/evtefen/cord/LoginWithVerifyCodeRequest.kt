/*
 * Forwards an SMS-code login to ApiClient and returns its Result unchanged.
 */
package com.evtefen.cord

suspend fun loginWithVerifyCodeRequest(
    phone: String,
    code: String,
    deviceId: String,
    deviceInfo: String
): Result<LoginResponse> {
    return ApiClient.loginWithSmsCode(phone, code, deviceId, deviceInfo)
}
