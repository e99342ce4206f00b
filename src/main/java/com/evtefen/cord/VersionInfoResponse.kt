/*
 * Holds the version-check result that Gson fills from the JSON keys named in each SerializedName
 * annotation, including whether an update exists or is forced and where to download it.
 * getUrlByChannel then picks the download address for a given channel.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 版本信息响应模型 - 后端API返回的数据结构
 */
data class VersionInfoResponse(
    @SerializedName("has_update")
    val hasUpdate: Boolean,          // 是否有更新
    
    @SerializedName("force_update")
    val forceUpdate: Boolean,        // 是否强制更新
    
    @SerializedName("version_code")
    val versionCode: Int,            // 最新版本号
    
    @SerializedName("version_name")
    val versionName: String,         // 最新版本名称
    
    @SerializedName("update_title")
    val updateTitle: String,         // 更新标题
    
    @SerializedName("update_message")
    val updateMessage: String,       // 更新说明
    
    @SerializedName("update_time")
    val updateTime: String,          // 更新发布时间
    
    @SerializedName("download_url")
    val downloadUrl: String,         // 默认下载地址
    
    @SerializedName("file_size")
    val fileSize: Long,              // 文件大小
    
    @SerializedName("file_size_text")
    val fileSizeText: String,        // 文件大小（格式化）
    
    @SerializedName("store_urls")
    val storeUrls: StoreUrls?        // 应用市场下载地址
) {
    /**
     * 获取当前渠道对应的下载地址
     */
    fun getUrlByChannel(channel: String): String? {
        // When storeUrls is null, or its own lookup returns null for this channel, the elvis
        // operator falls back to the default downloadUrl.
        return storeUrls?.getUrlByChannel(channel) ?: downloadUrl
    }
}
