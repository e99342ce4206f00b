/*
 * Plays a short detection cue whose repeat count and volume rise with a confidence value, through
 * one instance shared across the app. Construction builds a SoundPool, starts an asynchronous load
 * of an asset sound, loads a system sound instead if the asset cannot be opened, and creates a
 * ToneGenerator as a second playback path. playDetectionSound checks the sound setting and a 300
 * ms interval, then plays through the pool once a load has reported success, and through the tone
 * generator otherwise. release frees both players and clears the shared instance.
 */
package com.evtefen.cord

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.ToneGenerator

class SoundManager private constructor(private val context: Context) {

    private val tag = "SoundManager"
    private var soundPool: SoundPool? = null
    private var soundId: Int = 0
    /**
     * Set only by the load-complete listener on status 0; loading is asynchronous, so any call
     * made before that report uses the tone generator.
     */
    private var isLoaded = false
    /**
     * Starts at 0, so the first call always passes the interval check.
     */
    private var lastPlayTime: Long = 0
    /**
     * Read on every call, so turning sound on or off takes effect at the next detection.
     */
    private val settings = DetectionSettings.getInstance(context)
    private var toneGenerator: ToneGenerator? = null

    // 最小播放间隔（毫秒）
    private val minPlayInterval = 300L

    companion object {
        @Volatile
        private var instance: SoundManager? = null

        fun getInstance(context: Context): SoundManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from each building one. Only
            // the application context is kept, so no activity is held.
            return instance ?: synchronized(this) {
                instance ?: SoundManager(context.applicationContext).also { 
                    instance = it 
                }
            }
        }
    }

    init {
        initSoundPool()
        // 创建ToneGenerator用于备用声音
        try {
            // 80 is the tone volume on ToneGenerator's 0–100 scale; if construction throws, the
            // field stays null and the tone path returns without sound.
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        } catch (e: Exception) {
        }
    }

    /**
     * 根据置信度计算音量
     * 将检测框的置信度阈值乘以0.7加0.3作为音量
     * @param confidence 当前检测的置信度（0.0-1.0）
     * @return 音量值（0.0-1.0）
     */
    private fun calculateVolume(confidence: Float): Float {
        // 公式: volume = confidence * 0.7 + 0.3
        return (confidence * 0.7f + 0.3f).coerceIn(0f, 1f)
    }

    private fun initSoundPool() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(audioAttributes)
            .build()

        soundPool?.setOnLoadCompleteListener { _, _, status ->
            if (status == 0) {
                isLoaded = true
            }
        }

        // 从 assets 加载音效
        try {
            // SoundPool keeps its own copy of the descriptor, so this one is closed after load.
            context.assets.openFd("sounds/water_drop.mp3").use { afd ->
                soundId = soundPool?.load(afd, 1) ?: 0
            }
        } catch (e: Exception) {
            // 尝试使用系统默认声音作为备用
            loadFallbackSound()
        }
    }

    /**
     * 备用方案：使用系统声音
     */
    private fun loadFallbackSound() {
        try {
            // 使用系统删除按键音效作为备用
            val resId = context.resources.getIdentifier(
                "keypress_delete", "raw", "android"
            )
            // getIdentifier returns 0 when no such raw resource exists; in that case no load
            // starts and soundId keeps its earlier value.
            if (resId != 0) {
                soundId = soundPool?.load(context, resId, 1) ?: 0
            } else {
                isLoaded = false
            }
        } catch (e: Exception) {
            isLoaded = false
        }
    }

    /**
     * 使用 ToneGenerator 播放备用声音
     */
    private fun playToneGeneratorSound(confidence: Float, playCount: Int) {
        val tone = toneGenerator ?: return
        
        for (i in 0 until playCount) {
            tone.startTone(ToneGenerator.TONE_DTMF_0, 80)
            if (i < playCount - 1) {
                Thread.sleep(100)
            }
        }
    }

    /**
     * 根据置信度播放滴的声音
     * @param confidence 置信度 (0.0 - 1.0)
     *
     * 播放逻辑：
     * - 检测框置信度低于40%：播放1次
     * - 检测框置信度达到40%：播放2次
     * - 检测框置信度达到60%：播放3次
     * - 检测框置信度达到80%：播放4次
     *
     * 音量计算：volume = confidence * 0.7 + 0.3
     */
    fun playDetectionSound(confidence: Float) {
        // 检查是否启用声音
        if (!settings.isSoundEnabled) {
            return
        }

        // 防止播放过于频繁
        val currentTime = System.currentTimeMillis()
        // Calls within 300 ms of the end of the last accepted burst are dropped. lastPlayTime moves
        // only on accepted calls.
        if (currentTime - lastPlayTime < minPlayInterval) {
            return
        }

        // 根据置信度确定播放次数
        val playCount = calculatePlayCount(confidence)
        
        // 根据置信度计算音量
        val volume = calculateVolume(confidence)

        // For confidence 0.65 this plays 3 times at volume 0.755 (0.65 × 0.7 + 0.3), and the
        // calling thread is held for two 100 ms pauses.
        if (isLoaded && soundPool != null) {
            // 使用 SoundPool 播放
            for (i in 0 until playCount) {
                soundPool?.play(soundId, volume, volume, 1, 0, 1.0f)
                // 如果多次播放，添加短暂延迟
                if (i < playCount - 1) {
                    Thread.sleep(100)
                }
            }
        } else {
            // 使用 ToneGenerator 播放备用声音
            playToneGeneratorSound(confidence, playCount)
        }
        lastPlayTime = System.currentTimeMillis()
    }

    /**
     * 根据置信度计算播放次数
     * 检测框置信度达到不同阈值播放不同次数的声音
     */
    private fun calculatePlayCount(confidence: Float): Int {
        // Checked from the highest threshold down, so 0.65 fails 0.80, matches 0.60 and gives 3;
        // exactly 0.40 gives 2, and negative or NaN values fall through to 1.
        return when {
            confidence >= 0.80f -> 4  // 80% 以上检测框：播放4次
            confidence >= 0.60f -> 3  // 60-80% 检测框：播放3次
            confidence >= 0.40f -> 2  // 40-60% 检测框：播放2次
            else -> 1                 // 40% 以下检测框：播放1次
        }
    }

    fun release() {
        soundPool?.release()
        soundPool = null
        toneGenerator?.release()
        toneGenerator = null
        isLoaded = false
        // With the shared instance cleared, the next getInstance builds new players instead of
        // returning this released one.
        instance = null
    }
}
