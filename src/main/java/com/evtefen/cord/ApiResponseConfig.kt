/*
 * Gson envelope whose nullable data field holds an AliyunConfig, next to code and message.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class ApiResponseConfig(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: AliyunConfig?
)
