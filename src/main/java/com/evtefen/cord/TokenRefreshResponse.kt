/*
 * Holds the access token, refresh token and expiry time that Gson reads from snake_case JSON keys.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class TokenRefreshResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Long
)
