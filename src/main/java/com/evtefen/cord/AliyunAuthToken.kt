/*
 * Gson model mapping the auth_token, scene_code and expire_in JSON fields to Kotlin properties.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class AliyunAuthToken(
    @SerializedName("auth_token")
    val authToken: String,

    @SerializedName("scene_code")
    val sceneCode: String,

    @SerializedName("expire_in")
    val expireIn: Int
)
