/*
 * Maps lowercase provider names to push services, falling back to UNKNOWN.
 */
package com.evtefen.cord.push

enum class PushProvider(val providerName: String) {
    OPPO("oppo"),
    VIVO("vivo"),
    HUAWEI("huawei"),
    HONOR("honor"),
    XIAOMI("xiaomi"),
    APPLE("apple"),
    FCM("fcm"),
    UNKNOWN("unknown");

    companion object {
        fun fromString(name: String): PushProvider {
            // The input is lowercased first, so "Xiaomi" yields XIAOMI; an unmatched name such as
            // "fcm2" gives UNKNOWN.
            return values().find { it.providerName == name.lowercase() } ?: UNKNOWN
        }
    }
}
