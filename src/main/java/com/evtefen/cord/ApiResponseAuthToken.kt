/*
 * Gson envelope whose nullable data field holds an AliyunAuthToken, next to code and message.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class ApiResponseAuthToken(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: AliyunAuthToken?
)
