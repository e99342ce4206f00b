/*
 * Passes the credentials and device details straight to ApiClient.loginWithPassword and returns
 * its Result unchanged.
 */
package com.evtefen.cord

internal suspend fun loginWithAccountAndPasswordResult(
    account: String,
    password: String,
    deviceId: String,
    deviceInfo: String,
): Result<LoginResponse> {
    return ApiClient.loginWithPassword(
        account,
        password,
        deviceId,
        deviceInfo,
    )
}
