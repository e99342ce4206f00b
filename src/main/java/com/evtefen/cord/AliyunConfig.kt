/*
 * Holds two non-null strings that Gson fills from the JSON keys "authSecret" and "schemeCode".
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class AliyunConfig(
    @SerializedName("authSecret")
    val authSecret:String,
    @SerializedName("schemeCode")
    val schemeCode:String
)
