/*
 * Pairs a scenario name with its count, read from matching JSON keys.
 */
package com.evtefen.cord

import com.google.gson.annotations.SerializedName

data class UsageScenario(
    @SerializedName("name") val name: String,
    @SerializedName("count") val count: Int
)
