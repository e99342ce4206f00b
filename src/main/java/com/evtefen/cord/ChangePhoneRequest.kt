/*
 * Gson request body carrying a verify token under the key verify_token.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class ChangePhoneRequest(
    @SerializedName("verify_token")
    val verifyToken: String
)
