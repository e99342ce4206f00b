/*
 * Holds the send-code reply, where Gson maps the JSON field expire_in onto expireIn.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 发送验证码接口响应
 */
data class SmsCodeResponse(
    /** 验证码有效时间 */
    @SerializedName("expire_in")
    val expireIn: Int
) {
    override fun toString(): String {
        return "SmsCodeResponse(expireIn=$expireIn)"
    }
}
