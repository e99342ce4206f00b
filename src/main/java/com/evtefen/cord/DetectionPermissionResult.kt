package com.evtefen.cord

/**
 * 权限检查结果
 */
sealed class DetectionPermissionResult {
    /**
     * 允许使用（VIP或试用期内）
     * @param isTrial 是否为试用期
     * @param vipLevel VIP等级
     * @param remainingDays 试用期剩余天数
     */
    data class Granted(
        val isTrial: Boolean,
        val vipLevel: Int,
        val remainingDays: Int
    ) : DetectionPermissionResult()
    
    /**
     * 离线放行
     * @param vipLevel VIP等级
     * @param message 提示信息
     */
    data class GrantedOffline(
        val vipLevel: Int,
        val message: String
    ) : DetectionPermissionResult()
    
    /**
     * 拒绝使用
     * @param reason 拒绝原因
     */
    data class Denied(val reason: String) : DetectionPermissionResult()
}
