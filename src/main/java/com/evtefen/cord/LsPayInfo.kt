/*
 * Payment details mapped by Gson to snake_case keys.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * All six fields are String?, so each may be null.
 */
data class LsPayInfo(
    @SerializedName("app_id") val appId: String?,
    @SerializedName("gh_id") val ghId: String?,
    @SerializedName("path") val path: String?,
    @SerializedName("scheme_code") val schemeCode: String?,
    @SerializedName("pay_url") val payUrl: String?,
    @SerializedName("to_lite_url") val toLiteUrl: String?
)
