package com.evtefen.cord

/**
 * 头像上传响应
 */
data class AvatarUploadResponse(
    val avatar: String
)
