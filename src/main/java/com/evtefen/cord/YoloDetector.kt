/*
 * Defines the contract for an object detector that turns a Bitmap into boxes with a confidence and
 * class id, either synchronously or as a Job launched in a caller-supplied scope. A caller
 * initializes the model first, may register a TemperatureCallback to hear of temperature level,
 * pause state and GPU changes, and calls close to release resources.
 */
package com.evtefen.cord

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 检测后端接口
 */
interface YoloDetector {

    /** 温度级别 */
    enum class TemperatureLevel {
        COOL, WARM, HOT, CRITICAL
    }

    /** 检测框结果 */
    data class Detection(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        val confidence: Float,
        val classId: Int,
    )

    /** 初始化模型 */
    fun initializeModel(modelPath: String? = null): Boolean

    /** 设置温度回调 */
    fun setTemperatureCallback(callback: TemperatureCallback)

    /**
     * 温度监控回调
     */
    interface TemperatureCallback {
        /** 温度/暂停状态变化 */
        fun onTemperatureStatusChanged(temp: Float, level: TemperatureLevel, isPaused: Boolean)

        /** GPU 开关变化 */
        fun onGpuSettingChanged(enabled: Boolean) {}
    }

    /** 同步检测 */
    fun detect(bitmap: Bitmap): List<Detection>

    /** 异步检测 — 在 scope 内执行，结果通过 onResult 回调返回 */
    fun detectAsync(
        scope: CoroutineScope,
        bitmap: Bitmap,
        onResult: (List<Detection>) -> Unit,
    ): Job

    /** 热重载配置 */
    fun reloadSettings()

    /** 获取当前温度数据 */
    fun getCurrentTemperatureData(): Triple<Float, Float, TemperatureLevel>

    /** 关闭释放资源 */
    fun close()
}
