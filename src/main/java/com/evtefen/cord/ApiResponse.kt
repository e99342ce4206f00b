/*
 * Generic Gson envelope with a numeric code, an optional message and an optional payload.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: T?
)
