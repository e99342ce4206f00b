/*
 * Holds download links keyed by distribution channel, filled from JSON by Gson, and picks one by
 * channel name.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class StoreUrls(
    @SerializedName("huawei") val huawei: String?,
    @SerializedName("oppo") val oppo: String?,
    @SerializedName("vivo") val vivo: String?,
    @SerializedName("xiaomi") val xiaomi: String?,
    @SerializedName("samsung") val samsung: String?,
    @SerializedName("honor") val honor: String?,
    @SerializedName("meizu") val meizu: String?,
    @SerializedName("lenovo") val lenovo: String?,
    @SerializedName("official") val official: String?
) {
    /**
     * 根据渠道名获取下载链接
     * @param channel 渠道名称 (huawei, xiaomi, oppo, vivo, samsung, honor, meizu, lenovo, official)
     * @return 下载链接，如果未配置则返回 official 链接
     */
    fun getUrlByChannel(channel: String): String? {
        // Matching ignores case through lowercase(), which uses the invariant locale; a known
        // channel returns its own field even when that field is null, and only unmatched names
        // fall back to official.
        return when (channel.lowercase()) {
            "huawei" -> huawei
            "xiaomi" -> xiaomi
            "oppo" -> oppo
            "vivo" -> vivo
            "samsung" -> samsung
            "honor" -> honor
            "meizu" -> meizu
            "lenovo" -> lenovo
            "official" -> official
            else -> official  // 未知渠道返回官网链接
        }
    }
}
