package com.evtefen.cord

import com.google.gson.annotations.SerializedName

/**
 * 个人信息概览响应
 */
data class PersonalInfoOverviewResponse(
    @SerializedName("phone") val phone: PersonalInfoItem?,
    @SerializedName("avatar") val avatar: PersonalInfoItem?,
    @SerializedName("name") val name: PersonalInfoItem?,
    @SerializedName("device_model") val deviceModel: PersonalInfoItem?,
    @SerializedName("device_os") val deviceOs: PersonalInfoItem?,
    @SerializedName("vip_info") val vipInfo: PersonalInfoItem?
)
