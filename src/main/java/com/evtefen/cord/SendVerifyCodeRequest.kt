/*
 * Forwards an SMS-code send request for a phone to ApiClient.
 */
package com.evtefen.cord

suspend fun sendVerifyCodeRequest(phone: String): Result<SmsCodeResponse> {
    return ApiClient.sendSmsCode(phone)
}
