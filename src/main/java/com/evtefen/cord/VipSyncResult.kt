/*
 * Models a VIP sync outcome: success with VIP flags, failure with a message, or no network.
 */
package com.evtefen.cord

/**
 * VIP同步结果
 */
sealed class VipSyncResult {
    data class Success(val isVip: Boolean, val vipLevel: Int, val isTrial: Boolean) : VipSyncResult()
    data class Failure(val message: String) : VipSyncResult()
    object NoNetwork : VipSyncResult()
}
