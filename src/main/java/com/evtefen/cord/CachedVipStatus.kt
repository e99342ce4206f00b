/*
 * Snapshot of VIP and trial state with its last sync time.
 */
package com.evtefen.cord

data class CachedVipStatus(
    val isVip: Boolean,
    val isTrial: Boolean,
    val vipLevel: Int,
    val expireTime: String?,
    val lastSyncTime: Long
)
