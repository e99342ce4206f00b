package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 个人信息详情数据
 */
data class PersonalInfoDetail(
    @SerializedName("info_type")
    val infoType: String,
    @SerializedName("info_title")
    val infoTitle: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("purpose")
    val purpose: String,
    @SerializedName("first_collect_time")
    val firstCollectTime: String,
    @SerializedName("last_update_time")
    val lastUpdateTime: String,
    @SerializedName("scenarios")
    val scenarios: List<UsageScenario>
)
