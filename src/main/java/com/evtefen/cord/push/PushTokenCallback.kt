/*
 * Reports a token request's outcome: the token with its provider, or an error code and message.
 */
package com.evtefen.cord.push

interface PushTokenCallback {
    fun onSuccess(token: String, provider: PushProvider)
    fun onError(errorCode: Int, errorMessage: String)
}
