package com.evtefen.cord

/**
 * 微信SDK支付参数
 */
data class WechatPayParams(
    val appid: String,         // 应用ID
    val partnerid: String,     // 商户号
    val prepayid: String,      // 预支付ID
    val packageValue: String,  // 扩展字段
    val noncestr: String,      // 随机字符串
    val timestamp: String,     // 时间戳
    val sign: String,          // 签名
)
