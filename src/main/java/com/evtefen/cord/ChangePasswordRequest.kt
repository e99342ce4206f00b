package com.evtefen.cord

import com.google.gson.annotations.SerializedName

// 修改密码请求
data class ChangePasswordRequest(
    @SerializedName("old_password") val oldPassword: String? = null, // 可选
    @SerializedName("new_password") val newPassword: String
)
