/*
 * Keeps the detection options in one private SharedPreferences file and turns stored level indexes
 * into concrete values by looking them up in the fixed lists of the companion object. Each getter
 * reads prefs on every access, so callers always see the latest write. Writes use apply(), which
 * updates the in-memory values at once and saves to disk in the background. A single shared
 * instance is handed out through getInstance.
 */
package com.evtefen.cord

import android.content.Context
import android.content.SharedPreferences

/**
 * 检测功能设置管理器（单例模式）
 * 统一管理置信度、GPU加速、性能自适应、温度控制、声音等设置
 */
class DetectionSettings private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "detection_settings"

        private const val KEY_CONFIDENCE_LEVEL = "confidence_level"
        private const val KEY_GPU_ACCELERATION = "gpu_acceleration"
        private const val KEY_PERFORMANCE_ADAPTIVE = "performance_adaptive"
        private const val KEY_TEMPERATURE_CONTROL = "temperature_control"
        private const val KEY_SOUND_ENABLED = "sound_enabled"

        // 默认值
        private const val DEFAULT_CONFIDENCE_LEVEL = 1
        private const val DEFAULT_GPU_ACCELERATION = false
        private const val DEFAULT_PERFORMANCE_ADAPTIVE = true
        private const val DEFAULT_TEMPERATURE_CONTROL = 0
        private const val DEFAULT_SOUND_ENABLED = true

        // 置信度等级配置（值越小检测越容易，值越大越严格）
        val CONFIDENCE_VALUES = listOf(
            0.6f,
            0.4f,
            0.1f
        )
        // These labels line up by index with CONFIDENCE_VALUES, so a lower level gives a higher
        // threshold: level 0 "低" maps to 0.6 and level 2 "高" maps to 0.1.
        val CONFIDENCE_LABELS = listOf("低", "中", "高")

        // 温度控制等级配置
        val TEMPERATURE_VALUES = listOf(0, 45, 50)
        // TEMPERATURE_LABELS line up by index with TEMPERATURE_VALUES. Level 0 carries the value 0
        // and means off, which is why isTemperatureControlEnabled tests the level and not the
        // threshold.
        val TEMPERATURE_LABELS = listOf("关闭", "45°C", "50°C")

        // 模型配置（固定使用单一模型，640x640）
        val MODEL_FILES = listOf("model20260314_float16.tflite")
        val MODEL_LABELS = listOf("标准精度")
        val MODEL_DESCRIPTIONS = listOf("640×640 高精度检测")
        val MODEL_INPUT_SIZES = listOf(640)

        // Together with the synchronized block, @Volatile lets other threads see the finished
        // instance once it is published, so only one instance is ever built.
        @Volatile
        private var instance: DetectionSettings? = null

        fun getInstance(context: Context): DetectionSettings {
            return instance ?: synchronized(this) {
                // Storing the application context keeps the singleton from holding on to the
                // Activity or other short-lived Context that was passed in.
                instance ?: DetectionSettings(context.applicationContext).also { instance = it }
            }
        }
    }

    // ========== 置信度设置 ==========

    /**
     * 获取置信度等级（0=低, 1=中, 2=高）
     */
    var confidenceLevel: Int
        get() = prefs.getInt(KEY_CONFIDENCE_LEVEL, DEFAULT_CONFIDENCE_LEVEL)
        set(value) {
            // The value is capped at the last index of CONFIDENCE_VALUES, so setting 5 stores 2.
            // This keeps confidenceThreshold and confidenceLabel from indexing past the end of
            // their lists.
            prefs.edit().putInt(KEY_CONFIDENCE_LEVEL, value.coerceAtMost(CONFIDENCE_VALUES.size - 1)).apply()
        }

    /**
     * 获取实际置信度阈值
     */
    val confidenceThreshold: Float
        get() = CONFIDENCE_VALUES[confidenceLevel]

    /**
     * 获取置信度标签
     */
    val confidenceLabel: String
        get() = CONFIDENCE_LABELS[confidenceLevel]

    // ========== GPU加速设置 ==========

    /**
     * 是否启用GPU加速（默认关闭）
     */
    val isGpuAccelerationEnabled: Boolean
        get() = prefs.getBoolean(KEY_GPU_ACCELERATION, DEFAULT_GPU_ACCELERATION)

    // ========== 性能自适应设置 ==========

    /**
     * 是否启用性能自适应（默认开启）
     */
    val isPerformanceAdaptiveEnabled: Boolean
        get() = prefs.getBoolean(KEY_PERFORMANCE_ADAPTIVE, DEFAULT_PERFORMANCE_ADAPTIVE)

    // ========== 温度控制设置 ==========

    /**
     * 获取温度控制等级（0=关闭, 1=45°C, 2=50°C）
     */
    var temperatureControlLevel: Int
        get() = prefs.getInt(KEY_TEMPERATURE_CONTROL, DEFAULT_TEMPERATURE_CONTROL)
        set(value) {
            // The level is capped at the last index of TEMPERATURE_VALUES in the same way, so
            // setting 7 stores 2 and temperatureThreshold reads 50.
            prefs.edit().putInt(KEY_TEMPERATURE_CONTROL, value.coerceAtMost(TEMPERATURE_VALUES.size - 1)).apply()
        }

    /**
     * 获取实际温度阈值（°C）
     */
    val temperatureThreshold: Int
        get() = TEMPERATURE_VALUES[temperatureControlLevel]

    /**
     * 获取温度控制标签
     */
    val temperatureControlLabel: String
        get() = TEMPERATURE_LABELS[temperatureControlLevel]

    /**
     * 是否启用了温度控制
     */
    val isTemperatureControlEnabled: Boolean
        get() = temperatureControlLevel > 0

    // ========== 声音设置 ==========

    /**
     * 是否启用声音提示
     */
    val isSoundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND_ENABLED, DEFAULT_SOUND_ENABLED)

    // ========== 其他 ==========

    /**
     * 重置所有设置为默认值
     */
    fun resetToDefaults() {
        // All five keys are written through one editor and saved by a single apply(), so a reader
        // never sees a mix of old and default values.
        prefs.edit().apply {
            putInt(KEY_CONFIDENCE_LEVEL, DEFAULT_CONFIDENCE_LEVEL)
            putBoolean(KEY_GPU_ACCELERATION, DEFAULT_GPU_ACCELERATION)
            putBoolean(KEY_PERFORMANCE_ADAPTIVE, DEFAULT_PERFORMANCE_ADAPTIVE)
            putInt(KEY_TEMPERATURE_CONTROL, DEFAULT_TEMPERATURE_CONTROL)
            putBoolean(KEY_SOUND_ENABLED, DEFAULT_SOUND_ENABLED)
            apply()
        }
    }

    /**
     * 获取当前模型文件名
     */
    val modelFileName: String
        get() = MODEL_FILES[0]

    /**
     * 获取当前模型标签
     */
    val modelLabel: String
        get() = MODEL_LABELS[0]

    /**
     * 获取当前模型输入尺寸
     */
    val modelInputSize: Int
        get() = MODEL_INPUT_SIZES[0]

    /**
     * 设置GPU加速
     */
    fun setGpuAcceleration(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_GPU_ACCELERATION, enabled).apply()
    }
    
    fun setPerformanceAdaptive(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PERFORMANCE_ADAPTIVE, enabled).apply()
    }
    
    fun setSoundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply()
    }
}
