package com.evtefen.cord

/**
 * 检测权限检查结果
 */
sealed class DetectionPermissionStatus {
    /**
     * 试用期有效
     * @param remainingDays 剩余天数
     */
    data class FREE_TRIAL(val remainingDays: Int) : DetectionPermissionStatus()
    
    /**
     * VIP有效
     */
    object VIP : DetectionPermissionStatus()
    
    /**
     * 无权限
     */
    object NO_PERMISSION : DetectionPermissionStatus()
}
