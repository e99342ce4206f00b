package com.evtefen.cord

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.BatteryManager

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

class YoloDetectorTFLite(private val context: Context) : YoloDetector {

    /**
     * Frame skipping applies only to GPU and NNAPI.
     */
    enum class Backend {
        NNAPI, GPU, CPU
    }

    private val settings = DetectionSettings.getInstance(context)
    private val tag = "YoloDetectorTFLite"
    // 模型相关参数
    private var inputSize = 640 // 输入尺寸
    private var numClasses = 1 // 类别数
    private var confidenceThreshold = 0.4f // 置信度阈值
    private var iouThreshold = 0.45f // NMS的IOU阈值
    private val maxDetections = 10 // 最大检测框数量
    @Volatile
    private var isClosed = false // 资源关闭标志 / Resource closed flag
    private var interpreter: Interpreter? = null // TFLite解释器
    private var gpuDelegate: GpuDelegate? = null // 解释器使用的GPU代理 / GPU delegate the interpreter uses
    private var inputBuffer: ByteBuffer? = null // 输入缓冲区
    private val edgeMargin = 0.02f // 边缘边距比例

    private var detectionInterval = 333L // 默认为333ms（约3FPS） / Default to 333ms (approx 3FPS)
    private var lastDetectionTime = 0L // 上次检测时间 / Last detection time

    // 设备性能分析变量
    // Device performance analysis variables
    private var detectionTimes = ArrayDeque<Long>(5) // 保存最近的检测时间记录 / Save recent detection time records
    private var maxSamples = 5 // 记录的最大采样数 / Maximum sample count for records
    private var performanceLevel = PerformanceLevel.MEDIUM // 设备性能评级 / Device performance level
    private var hardwareAccelerationDisabled = false

    // 温度控制相关 / Temperature control related
    private var temperatureCallback: YoloDetector.TemperatureCallback? = null
    private var tempThresholdLow = 40f // 低温度阈值（摄氏度） / Low temperature threshold (Celsius)
    private var tempThresholdMedium = 45f // 中温度阈值（摄氏度） / Medium temperature threshold (Celsius)
    private var tempThresholdHigh = 50f // 高温度阈值（摄氏度） / High temperature threshold (Celsius)
    private var tempCheckInterval = 10000L // 温度检查间隔（毫秒）
    private var lastTempCheckTime = 0L // 上次温度检查时间 / Last temperature check time
    private var thermalInterval = 0L // 温度检查要求的最短间隔 / Shortest interval the temperature check asks for

    // 当前处理器
    private var currentBackend = Backend.CPU
    private var outputShape = intArrayOf() // 模型输出形状

    // 温度缓存
    // Temperature cache
    private var cachedCpuTemp: Float = 35.0f // 默认值 / Default value
    private var cachedBatteryTemp: Float = 30.0f // 默认值 / Default value
    private var lastTempUpdateTime = 0L // 上次温度更新时间（毫秒级） / Last temperature update time (millisecond level)
    private val tempCacheInterval = 2000L // 温度缓存有效期（毫秒）

    // 优化用：重用数组以避免频繁分配 / Optimized: reuse arrays to avoid frequent allocation
    private var reusablePixels: IntArray? = null

    /**
     * scale and the pads undo the letterbox: source = (model - pad) / scale.
     */
    data class LetterboxResult(
        val bitmap: Bitmap,
        val scale: Float,
        val padLeft: Int,
        val padTop: Int
    ) {
        fun recycle() {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    private val arrayLock = Any()
    /**
     * Equals 640 x 640 pixels.
     */
    private val maxPixelArraySize = 409600

    // 上次检测结果缓存 / Last detection result cache
    private var cachedDetections: List<YoloDetector.Detection> = emptyList()
    private var lastSuccessfulDetectionTime = 0L
    /**
     * Longest age at which a cached result may stand in for a throttled or skipped frame.
     */
    private val detectionCacheTimeout = 500L // 缓存结果的有效时间（毫秒） / Cache validity time (ms)

    private var lastSuccessfulCpuTemp = 35.0f // 上一次成功读取的CPU温度 / Last successful CPU temp
    private var cpuTempReadFailCount = 0 // CPU温度读取失败计数

    // 帧跳过机制保留，用于降低GPU模式下的负载
    // Frame skipping mechanism retained to reduce load in GPU mode
    private var frameCounter = 0
    private var skipFrames = 0 // 初始不跳帧 / No skip initially

    // 降温相关变量
    // Cooling related variables
        private var isCoolingDown = false
        private var coolDownStartTime = 0L
        private val coolDownCheckInterval = 2000L // 降温检测间隔，2秒

    // 上次启用的GPU加速状态 / Last enabled GPU acceleration status
    private var lastGpuAccelerationState: Boolean? = null

    companion object {
            private fun newCoolDownThread(runnable: Runnable): Thread {
                val thread = Thread(runnable, "CoolDown-Thread")
                thread.priority = Thread.MIN_PRIORITY // 最低优先级 / Lowest priority
                return thread
            }

            private fun newInferenceThread(runnable: Runnable): Thread {
                val thread = Thread(runnable, "Inference-Thread")
                thread.priority = Thread.MIN_PRIORITY // 使用更低的优先级 / Use lower priority
                return thread
            }
    }

    private var coolDownJob: Job? = null

    private var temperatureUpdateJob: Job? = null
    private var inferenceExecutor: ExecutorService? = null

    /**
     * 根据检测时间动态调整帧率
     * Dynamically adjusts frame rate based on detection time
     */
    private fun adjustFrameRateByDetectionTime(detectionTime: Long) {
        // 添加检测时间到历史记录
        // Add detection time to history
        detectionTimes.addLast(detectionTime)
        // Keeps a rolling window of the last 5 inference times for the average.
        if (detectionTimes.size > maxSamples) {
            detectionTimes.removeFirst()
        }

        // 计算平均检测时间
        // Calculate average detection time
        val avgTime = detectionTimes.average().toLong()

        // 根据检测时间和设备性能设置帧率
        // Set frame rate based on detection time and device performance
        val newInterval = when {
            avgTime > 800 -> 500L // 慢设备，更低帧率（约2 FPS） / Slow device, lower frame rate (approx 2 FPS)
            avgTime > 400 -> 333L // 中等设备，适中帧率（约3 FPS） / Medium device, moderate frame rate (approx 3 FPS)
            else -> 250L // 快设备，更高帧率（约4 FPS） / Fast device, higher frame rate (approx 4 FPS)
        }

        // 根据设备评级调整
        // Adjust based on device rating
        val adjustedInterval = when (performanceLevel) {
            // Sets a floor per device class, e.g. a fast 250 ms average on a LOW device still
            // gives 500 ms.
            PerformanceLevel.HIGH -> newInterval.coerceAtLeast(250L)
            PerformanceLevel.MEDIUM -> newInterval.coerceAtLeast(333L)
            PerformanceLevel.LOW -> newInterval.coerceAtLeast(500L)
        }

        // 更新检测间隔，不短于温度检查所设的间隔
        // Update detection interval, no shorter than the one the temperature check set
        detectionInterval = maxOf(adjustedInterval, thermalInterval)
        
        // 仅在GPU/NNAPI模式下调整帧跳过
        // Adjust frame skipping only in GPU/NNAPI mode
        if (currentBackend == Backend.GPU || currentBackend == Backend.NNAPI) {
            adjustGpuSkipFrames()
        }
    }

    enum class PerformanceLevel {
        HIGH,   // 高性能设备
        MEDIUM, // 中等性能设备
        LOW     // 低性能设备
    }

    /**
     * 动态调整GPU模式下的跳帧频率
     * Dynamically adjust frame skipping frequency in GPU mode
     */
    private fun adjustGpuSkipFrames() {
        // 仅GPU模式需要跳帧
        // GPU mode only needs frame skipping
        if (currentBackend != Backend.GPU && currentBackend != Backend.NNAPI) {
            skipFrames = 0
            return
        }

        // 温度控制关闭（阈值>100度）时不跳帧
        // No frame skipping when temperature control is disabled (threshold > 100)
        if (tempThresholdHigh > 100f) {
            skipFrames = 0
            return
        }

        val (cpuTemp, batteryTemp, _) = getCurrentTemperatureData()
        val effectiveTemp = maxOf(cpuTemp, batteryTemp)
        
        // 根据温度状态动态调整跳帧，使用比实际限制低2度的阈值
        // Dynamically adjust frame skipping based on temp state, using 2 degrees lower than limit
        val newSkipFrames = when {
            // Both triggers sit 2 degrees early. With high 50 and medium 45, 48 or more skips 4
            // frames and 43 or more skips 2.
            effectiveTemp >= tempThresholdHigh - 2f -> 4  // 严格模式：间隔更大，更保守
            effectiveTemp >= tempThresholdMedium - 2f -> 2  // 平衡模式：适中间隔
            else -> 0  // 高性能模式：不跳帧
        }

        // 更新跳帧数
        // Update frame skip count
        if (skipFrames != newSkipFrames) {
            skipFrames = newSkipFrames
        }
    }

    /**
     * Class-agnostic greedy NMS. A box survives only if its IoU with every already-kept box is at
     * most iouThreshold (0.45). The output stays sorted by descending confidence, and the stable
     * sort keeps input order among ties.
     */
    private fun applyNMS(detections: List<YoloDetector.Detection>): List<YoloDetector.Detection> {
        if (detections.isEmpty()) return emptyList()

        // 按置信度从高到低排序
        // Sort by confidence from high to low
        val sortedDetections = detections.sortedByDescending { it.confidence }

        val keepDetections = mutableListOf<YoloDetector.Detection>()

        for (detection in sortedDetections) {
            // 检查是否已有重叠度高的框
            // Check if there are already high-overlap boxes
            val shouldKeep = keepDetections.all { kept ->
                val iou = calculateIoU(detection, kept)
                if (iou > iouThreshold) {
                    false
                } else {
                    true
                }
            }

            if (shouldKeep) {
                keepDetections.add(detection)
            }
        }
        
        return keepDetections
    }

    /**
     * Example: (0,0,10,10) and (5,0,15,10) overlap by 50 with a union of 150, so IoU is 0.333. A
     * zero union returns 0 instead of NaN.
     */
    private fun calculateIoU(detection1: YoloDetector.Detection, detection2: YoloDetector.Detection): Float {
        val x1 = maxOf(detection1.x1, detection2.x1)
        val y1 = maxOf(detection1.y1, detection2.y1)
        val x2 = minOf(detection1.x2, detection2.x2)
        val y2 = minOf(detection1.y2, detection2.y2)

        val intersectionWidth = maxOf(0f, x2 - x1)
        val intersectionHeight = maxOf(0f, y2 - y1)
        val intersectionArea = intersectionWidth * intersectionHeight

        val area1 = (detection1.x2 - detection1.x1) * (detection1.y2 - detection1.y1)
        val area2 = (detection2.x2 - detection2.x1) * (detection2.y2 - detection2.y1)

        val unionArea = area1 + area2 - intersectionArea
        return if (unionArea > 0) intersectionArea / unionArea else 0f
    }

    /**
     * Waits for a detect already running, which shares the interpreter closed below; the flag then
     * makes new ones return early. shutdownNow interrupts running tasks and drops queued ones.
     */
    @Synchronized
    override fun close() {
        // 设置关闭标志，防止新的检测开始
        // Set closed flag to prevent new detections
        isClosed = true

        // 在终止线程前重置降温状态
        // Reset cooling state before terminating threads
        isCoolingDown = false

        // 停止协程
        // Stop coroutines
        coolDownJob?.cancel()
        temperatureUpdateJob?.cancel()
        coolDownJob = null
        temperatureUpdateJob = null

        // 关闭线程池，停止所有排队的任务
        // Shutdown executor, stopping all queued tasks
        inferenceExecutor?.shutdownNow()
        inferenceExecutor = null

        // 释放解释器，再释放它的GPU代理 / Release the interpreter, then its GPU delegate
        interpreter?.close()
        interpreter = null
        gpuDelegate?.close()
        gpuDelegate = null

        // 清理缓存，确保GC可以回收相关资源
        // Clear cache, allowing GC to reclaim resources
        synchronized(arrayLock) {
            reusablePixels = null
        }

    }

    /**
     * 加载模型文件
     * Load model file
     */
    private fun loadModelFile(modelFile: File): MappedByteBuffer {
        // The stream is closed here, but a mapped buffer stays valid after its channel is closed.
        return FileInputStream(modelFile).use { stream ->
            val fileChannel = stream.channel
            fileChannel.map(
                FileChannel.MapMode.READ_ONLY,
                0,
                fileChannel.size()
            )
        }
    }

    /**
     * Fits the frame inside the target while keeping its aspect ratio, then centres it on black.
     * Example: 1280x720 into 640x640 gives scale min(0.5, 0.889) = 0.5, a 640x360 image, dx = 0
     * and dy = 140. Sizes are truncated by toInt. The caller owns the returned bitmap and must
     * recycle it.
     */
    private fun letterboxResize(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): LetterboxResult {
        val width = bitmap.width
        val height = bitmap.height

        val widthRatio = targetWidth / width.toFloat()
        val heightRatio = targetHeight / height.toFloat()

        val scale = minOf(widthRatio, heightRatio)

        val newWidth = (width * scale).toInt()
        val newHeight = (height * scale).toInt()

        val dx = (targetWidth - newWidth) / 2
        val dy = (targetHeight - newHeight) / 2

        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        val letterboxedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(letterboxedBitmap)

        canvas.drawColor(Color.BLACK)
        canvas.drawBitmap(scaledBitmap, dx.toFloat(), dy.toFloat(), null)
        scaledBitmap.recycle()

        return LetterboxResult(letterboxedBitmap, scale, dx, dy)
    }

    private fun loadSettings() {
        confidenceThreshold = settings.confidenceThreshold
        hardwareAccelerationDisabled = !settings.isGpuAccelerationEnabled

        val tempThreshold = settings.temperatureThreshold // 摄氏度 / Celsius

        // The setting is capped at 50, with medium and low at 5 and 10 below it: 48 gives 48/43/38
        // and 60 gives 50/45/40. Zero or less sets 999/990/980, which the checks against 100 treat
        // as control off.
        if (tempThreshold > 0) {
            tempThresholdHigh = minOf(tempThreshold.toFloat(), 50.0f)
            tempThresholdMedium = tempThresholdHigh - 5.0f
            tempThresholdLow = tempThresholdHigh - 10.0f
        } else {
            tempThresholdHigh = 999.0f
            tempThresholdMedium = 990.0f
            tempThresholdLow = 980.0f
        }
    }

    /**
     * 收集设备信息
     * Collect device information
     */
    private fun logDeviceInfo() {
        val cores = Runtime.getRuntime().availableProcessors()
        val maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024
        val totalMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024

        val model = android.os.Build.MODEL
        val androidVersion = android.os.Build.VERSION.RELEASE
    }

    private fun postprocess(
        outputBuffer: ByteBuffer,
        outputShape: IntArray,
        imgWidth: Int,
        imgHeight: Int,
        scale: Float,
        padLeft: Int,
        padTop: Int
    ): List<YoloDetector.Detection> {
        val detections = mutableListOf<YoloDetector.Detection>()
        
        try {
            // A second dimension smaller than the third is read as [1, values, boxes], e.g. [1, 5,
            // 8400] gives 5 values (4 box values plus 1 class score) for each of 8400 candidates.
            // Any other shape is read as [1, boxes, values].
            val isTransposed = outputShape.size >= 3 && outputShape[1] < outputShape[2]

            val numDetections: Int
            val values: Int

            if (isTransposed) {
                values = outputShape[1]
                numDetections = outputShape[2]
            } else {
                numDetections = outputShape[1]
                values = outputShape[2]
            }

            // Reads by absolute byte offset at 4 bytes per float, so the buffer position does not
            // matter. In the transposed layout, value 2 of box 10 with 8400 boxes sits at (2 *
            // 8400 + 10) * 4 = 67240.
            fun getValue(detectionIdx: Int, valueIdx: Int): Float {
                return if (isTransposed) {
                    val byteIndex = (valueIdx * numDetections + detectionIdx) * 4
                    outputBuffer.getFloat(byteIndex)
                } else {
                    val byteIndex = (detectionIdx * values + valueIdx) * 4
                    outputBuffer.getFloat(byteIndex)
                }
            }

            for (i in 0 until numDetections) {
                val x = getValue(i, 0)
                val y = getValue(i, 1)
                val w = getValue(i, 2)
                val h = getValue(i, 3)

                // The best score starts at 0, so a row whose scores are all zero or negative keeps
                // class 0 with score 0. Such a row never passes the confidence threshold.
                var maxClassScore = 0f
                var maxClassIdx = 0
                // This local shadows the field. Class scores follow the four box values, so a
                // 5-value layout has exactly one class.
                val numClasses = values - 4
                for (c in 0 until numClasses) {
                    val score = getValue(i, 4 + c)
                    if (score > maxClassScore) {
                        maxClassScore = score
                        maxClassIdx = c
                    }

                }

                if (maxClassScore > confidenceThreshold) {
                    val rawX1 = x - w / 2
                    val rawY1 = y - h / 2
                    val rawX2 = x + w / 2
                    val rawY2 = y + h / 2

                    // A box lying wholly in the padding bands is dropped. The far band edge is
                    // taken as inputSize - pad, which assumes equal padding on both sides.
                    if (rawY1 >= inputSize - padTop || rawY2 <= padTop ||
                        rawX1 >= inputSize - padLeft || rawX2 <= padLeft) {
                        continue
                    }

                    // 极小或极大框直接过滤
                    // Filter out extremely small or large boxes
                    val MIN_BOX_SIZE = 6
                    val MAX_BOX_SIZE = 576

                    // Width and height are in model input pixels. With a 640 input, 576 is 90% of
                    // the side.
                    if (w < MIN_BOX_SIZE || h < MIN_BOX_SIZE || w > MAX_BOX_SIZE || h > MAX_BOX_SIZE) {
                        continue
                    }

                    // 边缘框过滤
                    // Edge box filtering
                    val edgeThreshold = inputSize * edgeMargin

                    if (x < edgeThreshold || x > inputSize - edgeThreshold ||
                        y < edgeThreshold || y > inputSize - edgeThreshold) {
                        continue
                    }

                    // Boxes are first clipped to the image area inside the padding and then mapped
                    // back to the source frame as (v - pad) / scale. With a 1280x720 frame, scale
                    // is 0.5 and padTop is 140, so a model y of 300 becomes (300 - 140) / 0.5 =
                    // 320.
                    val clippedX1 = maxOf(padLeft.toFloat(), rawX1)
                    val clippedY1 = maxOf(padTop.toFloat(), rawY1)
                    val clippedX2 = minOf((inputSize - padLeft).toFloat(), rawX2)
                    val clippedY2 = minOf((inputSize - padTop).toFloat(), rawY2)

                    val x1 = maxOf(0f, minOf(imgWidth.toFloat(), (clippedX1 - padLeft) / scale))
                    val y1 = maxOf(0f, minOf(imgHeight.toFloat(), (clippedY1 - padTop) / scale))
                    val x2 = maxOf(0f, minOf(imgWidth.toFloat(), (clippedX2 - padLeft) / scale))
                    val y2 = maxOf(0f, minOf(imgHeight.toFloat(), (clippedY2 - padTop) / scale))

                    // Clamping to the frame can collapse a box to zero width or height, so such
                    // boxes are discarded here.
                    if (x2 - x1 <= 0 || y2 - y1 <= 0) {
                        continue
                    }

                    detections.add(
                        YoloDetector.Detection(
                            x1 = x1,
                            y1 = y1,
                            x2 = x2,
                            y2 = y2,
                            confidence = maxClassScore,
                            classId = maxClassIdx
                        )
                    )
                }
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return detections
    }

    /**
     * Reallocates when the held array is too small. It also reallocates when the held array is
     * larger than maxPixelArraySize, so an oversized array is not kept across calls. Guarded by
     * arrayLock because close() clears the array.
     */
    private fun getReusablePixels(requiredSize: Int): IntArray {
        synchronized(arrayLock) {
            val array = reusablePixels
            if (array == null) {
                val newArray = IntArray(requiredSize)
                reusablePixels = newArray
                return newArray
            }
            
            if (array.size < requiredSize || array.size > maxPixelArraySize) {
                val newArray = IntArray(requiredSize)
                reusablePixels = newArray
                return newArray
            }
            
            return array
        }
    }

    private fun preprocess(bitmap: Bitmap) {
        inputBuffer?.clear()

        val width = bitmap.width
        val height = bitmap.height
        
        // The array may be longer than width * height. Only the first width * height entries are
        // filled, because the stride equals width.
        val pixels = getReusablePixels(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // Writes are absolute and interleaved three floats per pixel, at offset (y * width + x) *
        // 3. The bitmap must be inputSize x inputSize to fit inputBuffer: 640 x 640 x 3 =
        // 1,228,800 floats.
        val floatBuffer = inputBuffer?.asFloatBuffer()
        var offset = 0
        
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                
                // Each 8-bit channel is scaled to 0..1, e.g. 255 becomes 1.0 and 128 becomes about
                // 0.502. An ARGB pixel holds red in bits 16-23 and blue in its low byte.
                val r = ((pixel shr 16) and 0xFF) / 255.0f
                val g = ((pixel shr 8) and 0xFF) / 255.0f
                val b = (pixel and 0xFF) / 255.0f
                
                floatBuffer?.put(offset++, r)
                floatBuffer?.put(offset++, g)
                floatBuffer?.put(offset++, b)
            }
        }
        
        // Resets the position so the interpreter reads the input from the start.
        inputBuffer?.rewind()
    }

    /**
     * 从设备电池温度估算CPU温度（作为无法直接读取CPU温度时的替代）
     * Estimate CPU temperature from battery temperature (alternative when CPU temp cannot be read directly)
     */
    private fun estimateCpuTempFromBattery(): Float {
        // 当无法从文件读取CPU温度时，使用电池温度作为估计
        // Use battery temp as an estimate when CPU temp cannot be read from file
        val batteryTemp = getBatteryTemperature()
        // 通常CPU会比电池略高几度，考虑到这是估算值，加8度作为调整
        // Usually CPU is slightly higher than battery; +8 as adjustment
        return (batteryTemp + 8.0f).coerceIn(30.0f, 80.0f)
    }

    private fun evaluateDevicePerformance() {
        if (!settings.isPerformanceAdaptiveEnabled) {
            // 使用默认值
            // Use default values
            detectionInterval = 500L // 2 FPS
            performanceLevel = PerformanceLevel.MEDIUM
            return
        }

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        // 设备内存容量（GB），向上取整：可用总内存略少于标称容量
        // Device memory capacity (GB), rounded up: usable total memory is a little under nominal
        val totalMemory = Math.ceil(memInfo.totalMem / (1024.0 * 1024 * 1024))

        val cpuCores = Runtime.getRuntime().availableProcessors()

        // 动态计算检测间隔
        // Dynamically calculate detection interval
        detectionInterval = when {
            // 高性能设备
            // High performance device
            totalMemory >= 8 && cpuCores >= 8 -> {
                performanceLevel = PerformanceLevel.HIGH
                333L // 3 FPS
            }
            // 中等性能设备
            // Medium performance device
            totalMemory >= 4 && cpuCores >= 4 -> {
                performanceLevel = PerformanceLevel.MEDIUM
                500L // 2 FPS
            }
            // 低性能设备
            // Low performance device
            else -> {
                performanceLevel = PerformanceLevel.LOW
                1000L // 1 FPS
            }
        }
    }

    private fun isGpuSupported(): Boolean {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configurationInfo = activityManager.deviceConfigurationInfo
            // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the
            // lower, so 0x30001 means OpenGL ES 3.1.
            val hasOpenGLES31 = configurationInfo.reqGlEsVersion >= 0x30001
            if (!hasOpenGLES31) {
                return false
            }

            configurationInfo.reqGlEsVersion != 0
        } catch (e: Exception) {
            false
        }
    }

    private fun readCPUTemperatureFromFile(): Float {
        // 尝试多次读取失败后直接使用电池温度估算值
        // If multiple reads fail, directly use estimated battery temperature
        if (cpuTempReadFailCount > 10) {
            return estimateCpuTempFromBattery()
        }

        val thermalPaths = listOf(
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/class/thermal/thermal_zone1/temp",
            "/sys/class/thermal/thermal_zone2/temp",
            "/sys/class/thermal/thermal_zone3/temp",
            "/sys/class/thermal/thermal_zone4/temp",
            "/sys/class/thermal/thermal_zone5/temp",
            "/sys/class/thermal/thermal_zone6/temp",
            "/sys/class/thermal/thermal_zone7/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp",
            "/sys/devices/virtual/thermal/thermal_zone1/temp"
        )
        
        var highestTemp = 0f
        
        for (path in thermalPaths) {
            try {
                val file = File(path)
                if (file.exists() && file.canRead()) {
                    val line = RandomAccessFile(file, "r").use { reader ->
                        reader.readLine()?.trim()
                    }
                    
                    if (!line.isNullOrEmpty()) {
                        // Zone files report millidegrees, e.g. "45000" becomes 45.0. Readings
                        // outside -20..150 are ignored and the hottest zone wins. Because
                        // highestTemp starts at 0, a round with only non-positive readings counts
                        // as a failure.
                        val temp = line.toFloat() / 1000f
                        if (temp > -20f && temp < 150f) {
                            if (temp > highestTemp) {
                                highestTemp = temp
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // 读取失败时尝试下一个路径 / Try the next path when reading fails
            }
        }
        
        if (highestTemp > 0) {
            cpuTempReadFailCount = 0
            lastSuccessfulCpuTemp = highestTemp
        } else {
            cpuTempReadFailCount++
            // 如果无法读取CPU温度，使用基于电池温度的估计
            // If CPU temp cannot be read, use battery based estimation
            highestTemp = estimateCpuTempFromBattery()
        }
        
        return highestTemp
    }

    private fun getBatteryTemperature(): Float {
        try {
            val batteryIntent = context.registerReceiver(null, 
                IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            return if (batteryIntent != null) {
                // EXTRA_TEMPERATURE is in tenths of a degree, e.g. 312 becomes 31.2. A null
                // receiver only fetches the sticky intent and registers nothing.
                batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f
            } else {
                0.0f
            }
        } catch (e: Exception) {
            return 30.0f
        }
    }

    private fun getTemperatureLevel(temperature: Float): YoloDetector.TemperatureLevel {
        return when {
            temperature >= tempThresholdHigh -> YoloDetector.TemperatureLevel.CRITICAL
            temperature >= tempThresholdMedium -> YoloDetector.TemperatureLevel.HOT
            temperature >= tempThresholdLow -> YoloDetector.TemperatureLevel.WARM
            else -> YoloDetector.TemperatureLevel.COOL
        }
    }

    private fun updateDetectionInterval() {
        val currentTime = System.currentTimeMillis()

        // Runs at most once every 10 s.
        if (currentTime - lastTempCheckTime < tempCheckInterval) {
            return
        }

        lastTempCheckTime = currentTime
        val (cpuTemp, batteryTemp, _) = getCurrentTemperatureData()
        val effectiveTemp = maxOf(cpuTemp, batteryTemp)

        // With control off, the interval follows only the device class and no callback is sent.
        if (tempThresholdHigh > 100.0f) {
            thermalInterval = 0L
            val maxInterval = when (performanceLevel) {
                PerformanceLevel.HIGH -> 333L
                PerformanceLevel.MEDIUM -> 500L
                PerformanceLevel.LOW -> 1000L
            }

            if (maxInterval != detectionInterval) {
                detectionInterval = maxInterval
            }
            return
        }

        val temperatureLevel = when {
            effectiveTemp >= tempThresholdHigh -> YoloDetector.TemperatureLevel.CRITICAL
            effectiveTemp >= tempThresholdMedium -> YoloDetector.TemperatureLevel.HOT
            effectiveTemp >= tempThresholdLow -> YoloDetector.TemperatureLevel.WARM
            else -> YoloDetector.TemperatureLevel.COOL
        }

        // Hotter levels lengthen the interval: 2 s when critical, 800 ms when hot and 500 ms when
        // warm.
        val newInterval = when (temperatureLevel) {
            YoloDetector.TemperatureLevel.CRITICAL -> {
                2000L
            }
            YoloDetector.TemperatureLevel.HOT -> {
                800L
            }
            YoloDetector.TemperatureLevel.WARM -> {
                500L
            }
            YoloDetector.TemperatureLevel.COOL -> {
                when (performanceLevel) {
                    PerformanceLevel.HIGH -> 250L
                    PerformanceLevel.MEDIUM -> 333L
                    PerformanceLevel.LOW -> 500L
                }
            }
        }

        if (newInterval != detectionInterval) {
            detectionInterval = newInterval
        }
        thermalInterval = if (temperatureLevel == YoloDetector.TemperatureLevel.COOL) 0L else newInterval

        temperatureCallback?.onTemperatureStatusChanged(
            effectiveTemp,
            temperatureLevel,
            temperatureLevel == YoloDetector.TemperatureLevel.CRITICAL
        )
    }

    private fun <T> runInInferenceThread(block: () -> T): T? {
        if (inferenceExecutor == null) {
            return null
        }

        if (inferenceExecutor?.isShutdown == true || inferenceExecutor?.isTerminated == true) {
            return null
        }

        return try {
            val future = inferenceExecutor?.submit(Callable(block))
            future?.get()
        } catch (e: Exception) {
            null
        }
    }

    private fun setupInferenceThreads() {
        val availableProcessors = Runtime.getRuntime().availableProcessors()
        
        // Two threads for 6 or more cores, otherwise one. The pool is fixed-size with an unbounded
        // queue.
        val threadCount = when {
            availableProcessors >= 8 -> 2
            availableProcessors >= 6 -> 2
            else -> 1
        }
        
        val computeThreadFactory = ThreadFactory { runnable -> newInferenceThread(runnable) }
        val computeExecutor = ThreadPoolExecutor(
            threadCount,
            threadCount,
            0L, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(),
            computeThreadFactory
        )
        inferenceExecutor = computeExecutor
    }

    // 降温处理
    // Cooling handling
    private fun coolDown() {
        // Re-entry is blocked while cooling is active. The old executor is shut down gracefully,
        // so running tasks finish, and is replaced by one minimum-priority thread. This keeps the
        // gate in detect open.
        if (isCoolingDown) return

        isCoolingDown = true
        coolDownStartTime = System.currentTimeMillis()

        // 清空缓存的检测结果
        // Clear cached detection results
        cachedDetections = emptyList()

        // 设置更长的检测间隔以降低运行频率
        // Set longer detection interval to reduce frequency
        detectionInterval = 15000L // 15秒检测一次 / Detect every 15s

        // 大幅增加跳帧数以减少实际计算
        // Increase frame skipping significantly to reduce computation
        if (currentBackend == Backend.GPU || currentBackend == Backend.NNAPI) {
            skipFrames = 14 // 每15帧只处理1帧 / Process 1 frame every 15
        }

        // 强制进行垃圾回收释放内存
        // Force GC to reclaim memory
        System.gc()

        inferenceExecutor?.shutdown()

        inferenceExecutor = ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { runnable -> newCoolDownThread(runnable) }
        )

        coolDownJob = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            var checkCount = 0
            val maxChecks = 30

            // Polls every 2 s for at most 30 checks, about 60 s. Cooling ends once the temperature
            // is 3 degrees under the high threshold, e.g. below 47 for a threshold of 50. Still
            // being at the limit after 5 checks stretches the interval to 30 s.
            while (isCoolingDown && checkCount < maxChecks) {
                delay(coolDownCheckInterval)
                checkCount++

                val (cpuTemp, batteryTemp, _) = getCurrentTemperatureData()
                val effectiveTemp = maxOf(cpuTemp, batteryTemp)
                val coolingTime = (System.currentTimeMillis() - coolDownStartTime) / 1000

                val coolDownTemp = tempThresholdHigh - 3

                if (effectiveTemp < coolDownTemp) {
                    isCoolingDown = false
                    
                    inferenceExecutor?.shutdown()
                    
                    // Rebuilds the normal executor, then restores the interval for the device
                    // class.
                    setupInferenceThreads()
                    evaluateDevicePerformance()
                    skipFrames = 0
                    break
                } else if (effectiveTemp >= tempThresholdHigh && checkCount > 5 && detectionInterval < 30000L) {
                    detectionInterval = 30000
                }
            }

            // 达到最大检测次数后，温度低于阈值时恢复正常检测
            // After the maximum number of checks, resume normal detection if below the threshold
            if (checkCount >= maxChecks) {
                val (cpuTemp, batteryTemp, _) = getCurrentTemperatureData()
                if (maxOf(cpuTemp, batteryTemp) < tempThresholdHigh) {
                    isCoolingDown = false
                    
                    inferenceExecutor?.shutdown()
                    
                    setupInferenceThreads()
                    evaluateDevicePerformance()
                    skipFrames = 0
                }
            }
        }
    }

    private fun updateTemperatureCacheAsync() {
        val currentTime = System.currentTimeMillis()
        // lastTempUpdateTime is stamped when the read is launched, not when it finishes. Refreshes
        // therefore start at most once per second, and in practice every 2 s through
        // getCurrentTemperatureData.
        if (currentTime - lastTempUpdateTime < tempCacheInterval / 2) {
            return
        }

        lastTempUpdateTime = currentTime

        // The job body has no suspension points, so cancel only stops a job that has not started
        // yet. A read in progress runs to completion.
        temperatureUpdateJob?.cancel()
        temperatureUpdateJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val cpuTemp = readCPUTemperatureFromFile()
                val batteryTemp = getBatteryTemperature()

                cachedCpuTemp = cpuTemp
                cachedBatteryTemp = batteryTemp
            } catch (e: Exception) {
            }
        }
    }

    override fun setTemperatureCallback(callback: YoloDetector.TemperatureCallback) {
        temperatureCallback = callback
    }

    override fun getCurrentTemperatureData(): Triple<Float, Float, YoloDetector.TemperatureLevel> {
        val now = System.currentTimeMillis()

        // Never blocks. It returns the last cached values, which the first calls see as the
        // defaults 35 and 30 degrees.
        if (now - lastTempUpdateTime > tempCacheInterval) {
            updateTemperatureCacheAsync()
        }

        val maxTemp = maxOf(cachedCpuTemp, cachedBatteryTemp)
        val level = getTemperatureLevel(maxTemp)

        return Triple(cachedCpuTemp, cachedBatteryTemp, level)
    }

    override fun initializeModel(modelPath: String?): Boolean {
        if (modelPath == null) {
            return false
        }

        try {
            val modelFile = File(modelPath)
            if (!modelFile.exists()) {
                return false
            }

            loadSettings()

            val modelBuffer = loadModelFile(modelFile)

            // 尝试创建解释器
            // Try to create interpreter
            interpreter = tryCreateInterpreter(modelBuffer)

            if (interpreter != null) {
                // Index 1 is read as the side length, which assumes a square [1, H, W, 3] input.
                // The input buffer below is sized for that shape.
                inputSize = interpreter!!.getInputTensor(0).shape()[1]

                outputShape = interpreter!!.getOutputTensor(0).shape()
                outputShape.contentToString()

                // Derived from the second output dimension minus 4, and at least 1. postprocess
                // works out its own count from the layout.
                numClasses = if (outputShape.size >= 3) {
                    val features = outputShape[1]
                    maxOf(1, features - 4)
                } else {
                    1
                }

                inputBuffer = ByteBuffer.allocateDirect(inputSize * 3 * inputSize * 4).order(ByteOrder.nativeOrder())
                logDeviceInfo()

                setupInferenceThreads()

                evaluateDevicePerformance()

                return true
            } else {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Tried in order NNAPI (API 28+), then GPU, then CPU. The first interpreter that constructs
     * wins and sets currentBackend. With acceleration disabled, only CPU is tried.
     */
    private fun tryCreateInterpreter(modelBuffer: MappedByteBuffer): Interpreter? {
        if (hardwareAccelerationDisabled) {
            return tryCreateCpuInterpreter(modelBuffer)
        }

        // 尝试使用NNAPI (Android 9.0+)
        // Try using NNAPI (Android 9.0+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            try {
                val options = Interpreter.Options().apply {
                    setUseNNAPI(true)
                    setNumThreads(2)
                }

                val interpreter = Interpreter(modelBuffer, options)
                currentBackend = Backend.NNAPI
                return interpreter
            } catch (e: Exception) {
            }
        }

        // 尝试使用GPU
        // Try using GPU
        if (isGpuSupported()) {
            try {
                val delegate = GpuDelegate().also { gpuDelegate = it }
                val options = Interpreter.Options().apply {
                    addDelegate(delegate)
                    setNumThreads(2)
                }

                val interpreter = Interpreter(modelBuffer, options)
                currentBackend = Backend.GPU
                return interpreter
            } catch (e: Exception) {
                gpuDelegate?.close()
                gpuDelegate = null
            }
        }
        
        // CPU回退
        // CPU fallback
        return tryCreateCpuInterpreter(modelBuffer)
    }

    private fun tryCreateCpuInterpreter(modelBuffer: MappedByteBuffer): Interpreter? {
        return try {
            val options = Interpreter.Options().apply {
                setNumThreads(2)
            }
            
            val interpreter = Interpreter(modelBuffer, options)
            currentBackend = Backend.CPU
            interpreter
        } catch (e: Exception) {
            null
        }
    }

    // One call at a time: calls share inputBuffer, the interpreter and the result cache.
    @Synchronized
    override fun detect(bitmap: Bitmap): List<YoloDetector.Detection> {
        if (isClosed) return emptyList()
        if (interpreter == null) return emptyList()

        // Inference runs on the calling thread. The executor only acts as a gate, and detect
        // returns empty while it is missing or shut down.
        val localInferenceExecutor = inferenceExecutor
        if (localInferenceExecutor == null || localInferenceExecutor.isShutdown) {
            return emptyList()
        }
        
        updateDetectionInterval()
        
        // 获取当前温度数据
        val (cpuTemp, batteryTemp, _) = getCurrentTemperatureData()
        val effectiveTemp = maxOf(cpuTemp, batteryTemp)

        // While over the high threshold, no inference runs. Cooling is started only once, but the
        // callback fires on every call.
        if (effectiveTemp >= tempThresholdHigh) {
            if (!isCoolingDown) {
                coolDown()
            }

            // 更新温度回调 / Update temperature callback
            temperatureCallback?.onTemperatureStatusChanged(
                effectiveTemp,
                YoloDetector.TemperatureLevel.CRITICAL,
                true
            )

            return emptyList()
        }

        val currentTime = System.currentTimeMillis()
        // Inside the interval, the previous result is reused only while it is under 500 ms old.
        // After that, an empty list is returned so old boxes do not linger.
        if (currentTime - lastDetectionTime < detectionInterval) {
            if (currentTime - lastSuccessfulDetectionTime < detectionCacheTimeout) {
                return cachedDetections
            }

            return emptyList()
        }
        
        // Set before the skip check, so a skipped frame also uses up an interval slot.
        lastDetectionTime = currentTime
        
        // With skipFrames = 2, the first two eligible calls are skipped and the third runs and
        // resets the counter. Inference runs on 1 of every skipFrames + 1 calls.
        if (currentBackend == Backend.GPU || currentBackend == Backend.NNAPI) {
            frameCounter++
            if (frameCounter <= skipFrames) {
                if (currentTime - lastSuccessfulDetectionTime < detectionCacheTimeout) {
                    return cachedDetections
                }
                return emptyList()
            }
            frameCounter = 0
        }
        
        val startTime = System.currentTimeMillis()

        val result: List<YoloDetector.Detection> = try {
            val letterbox = letterboxResize(bitmap, inputSize, inputSize)
            preprocess(letterbox.bitmap)

            // Re-checked after preprocessing because close() may have run meanwhile. The
            // interpreter is captured locally so it cannot become null mid-call.
            val interpreterLocal = interpreter
            if (isClosed || interpreterLocal == null) {
                letterbox.recycle()
                return emptyList()
            }

            val outputMap = mutableMapOf<Int, Any>()
            val outputTensor = interpreterLocal.getOutputTensor(0)
            val outputShape = outputTensor.shape()

            // Allocated on every call at 4 bytes per element. [1, 5, 8400] gives 42000 floats, or
            // 168000 bytes.
            val outputSize = outputShape.reduce { acc, i -> acc * i }
            val outputBuffer = ByteBuffer.allocateDirect(outputSize * 4).order(ByteOrder.nativeOrder())
            outputMap[0] = outputBuffer

            if (isClosed) {
                letterbox.recycle()
                return emptyList()
            }

            interpreterLocal.runForMultipleInputsOutputs(arrayOf(inputBuffer), outputMap)

            outputBuffer.rewind()
            val detections = postprocess(
                outputBuffer,
                outputShape,
                bitmap.width,
                bitmap.height,
                letterbox.scale,
                letterbox.padLeft,
                letterbox.padTop
            )

            val filteredDetections = applyNMS(detections)

            // Only class 0 is returned. The cap is applied after NMS, whose output is sorted by
            // confidence, so the strongest boxes survive.
            val classZeroDetections = filteredDetections.filter { it.classId == 0 }

            val finalDetections = classZeroDetections.take(maxDetections)

            val inferenceTime = System.currentTimeMillis() - startTime
            // Measured from before the letterbox, so the time includes pre- and post-processing,
            // not just the interpreter.
            adjustFrameRateByDetectionTime(inferenceTime)

            letterbox.recycle()

            // The cache is updated only on success. An exception leaves the previous cached result
            // in place.
            cachedDetections = finalDetections
            lastSuccessfulDetectionTime = System.currentTimeMillis()

            finalDetections
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }

        return result
    }

    override fun detectAsync(scope: CoroutineScope, bitmap: Bitmap, onResult: (List<YoloDetector.Detection>) -> Unit): Job {
        // detect runs on Default, and the result is delivered on Main.
        return scope.launch(Dispatchers.Main) {
            val results = withContext(Dispatchers.Default) {
                detect(bitmap)
            }
            onResult(results)
        }
    }

    override fun reloadSettings() {
        loadSettings()

        val newGpuAccelerationState = !hardwareAccelerationDisabled

        // The first reload only records the state. The callback fires only when a later reload
        // changes it.
        if (lastGpuAccelerationState != null && lastGpuAccelerationState != newGpuAccelerationState) {
            temperatureCallback?.onGpuSettingChanged(newGpuAccelerationState)
        }

        lastGpuAccelerationState = newGpuAccelerationState

        evaluateDevicePerformance()
    }



} // YoloDetectorTFLite类结束 / End of YoloDetectorTFLite class
