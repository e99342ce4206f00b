package com.evtefen.cord

// 个人信息下载响应
data class PersonalInfoDownloadResponse(
    val requestId: Int,
    val email: String,
    val status: Int,
    val message: String
)
