/*
 * Holds one collected personal-data entry read by Gson from snake_case JSON keys: its content,
 * purpose, collection and update times, and scenarios.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class PersonalInfoItem(
    @SerializedName("content") val content: String,
    @SerializedName("purpose") val purpose: String,
    @SerializedName("first_collect_time") val firstCollectTime: String,
    @SerializedName("last_update_time") val lastUpdateTime: String,
    @SerializedName("scenarios") val scenarios: List<UsageScenario>
)
