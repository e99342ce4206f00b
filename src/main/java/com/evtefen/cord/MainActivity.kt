/*
 * Runs a live camera detector: after a login and permission gate, it starts the back camera,
 * rotates each analysis frame by 90 degrees into a reused bitmap, runs the YOLO detector on it and
 * shows the count, confidence and boxes on top of the preview. Frames arrive on a single-thread
 * executor, and their results are posted back to the UI thread. The reused bitmaps are shared with
 * onDestroy, so both sides hold bitmapLock. A 5-second main-looper loop, started in onResume and
 * stopped in onPause, refreshes a temperature card from the detector, and the detector can also
 * push temperature and GPU-setting changes through a callback. The companion object exposes the
 * private members as static entry points for the listener and task objects built here.
 */
package com.evtefen.cord

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var detectionResultCard: LinearLayout
    private lateinit var detectionResultTitle: TextView
    private lateinit var detectionResultSubtitle: TextView
    private lateinit var detectionIcon: ImageView
    private lateinit var confidenceProgress: ProgressBar
    private lateinit var overlayView: DetectionOverlayView  // Detection overlay for showing bounding boxes
    private lateinit var temperatureCard: LinearLayout  // Temperature status card
    private lateinit var temperatureText: TextView  // Temperature text
    private lateinit var temperatureStatus: TextView  // Temperature status text
    private lateinit var temperatureIcon: ImageView  // Temperature icon
    /**
     * Single thread, so analyzer frames are handled one at a time and processImage never overlaps
     * itself; the lock guards only against onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Matched in onRequestPermissionsResult to pick out the camera request from any other
     * permission result.
     */
    private val REQUEST_CAMERA_PERMISSION = 1001
    /**
     * Set in onCameraProviderReady and cleared in onDestroy after unbindAll.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var hasPermissionChecked = false  // 权限检查完成标志，之后onResume才静默复查
    private var imageAnalysis: ImageAnalysis? = null  // 保存ImageAnalysis引用，用于清除analyzer
    /**
     * Not private, unlike the other fields, so code outside this class can reach the detector.
     */
    lateinit var yoloDetector: YoloDetector  // YOLO检测器实例
    private var reusableBitmap: Bitmap? = null  // 可重用的Bitmap，避免每次分配内存
    private var reusableRotatedBitmap: Bitmap? = null  // 可重用的旋转Bitmap
    /**
     * Read on the UI thread by showDetectionBoxes to map boxes; stays 0 until the first frame,
     * which makes that method return early.
     */
    private var rotatedBitmapWidth = 0  // 旋转后Bitmap的宽度
    private var rotatedBitmapHeight = 0  // 旋转后Bitmap的高度
    private val bitmapLock = Any()  // 用于同步Bitmap访问的锁
    private lateinit var soundManager: SoundManager  // 音效管理器

    // 温度显示相关
    private val temperatureUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself, so one post starts an endless 5-second loop that only removeCallbacks in
     * onPause stops; onResume posts it again without delay.
     */
    private val temperatureUpdateRunnable = object : Runnable {
        override fun run() {
            updateTemperatureDisplay()
            temperatureUpdateHandler.postDelayed(this, 5000)  // 每5秒更新一次
        }
    }

    // 检测状态
    enum class DetectionState {
        DETECTING,      // 正在检测
        DETECTED,       // 已检测到
        NOT_DETECTED,   // 未检测到
        ERROR           // 错误
    }

    // 温度显示状态
    enum class TemperatureDisplayState {
        NORMAL,         // 正常
        WARM,           // 警告
        HOT,            // 热
        CRITICAL        // 严重
    }

    /**
     * On the early return below, setContentView never runs and the views, executor, detector and
     * sound manager stay uninitialized, which is why onDestroy and onResume test isInitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化TokenManager
        TokenManager.init(this)

        // 检查登录状态和检测权限
        if (!checkDetectionPermission()) {
            return
        }
        // Set only after the full check passes, so the silent recheck in onResume applies only to
        // an activity that got this far.
        hasPermissionChecked = true

        setContentView(R.layout.activity_main)

        // 初始化视图
        previewView = findViewById(R.id.previewView)
        detectionResultCard = findViewById(R.id.detectionResultCard)
        detectionResultTitle = findViewById(R.id.detectionResultTitle)
        detectionResultSubtitle = findViewById(R.id.detectionResultSubtitle)
        detectionIcon = findViewById(R.id.detectionIcon)
        confidenceProgress = findViewById(R.id.confidenceProgress)
        overlayView = findViewById(R.id.overlayView)
        temperatureCard = findViewById(R.id.temperatureCard)
        temperatureText = findViewById(R.id.temperatureText)
        temperatureStatus = findViewById(R.id.temperatureStatus)
        temperatureIcon = findViewById(R.id.temperatureIcon)

        // Must exist before the camera starts, since onCameraProviderReady hands it to the
        // analyzer.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // 初始化YOLO检测器（TensorFlow Lite 版本）
        yoloDetector = YoloDetectorTFLite(this)

        // 复制assets中的模型到内部存储目录
        val modelPath = copyAssetModelIfNeeded("20260410.tflite")
        // The detector needs a real file path, so the bundled asset is copied out first; later
        // calls reuse the copied file.
        yoloDetector.initializeModel(modelPath)

        // 初始化音效管理器
        soundManager = SoundManager.getInstance(this)

        // 设置温度监控回调
        yoloDetector.setTemperatureCallback(object : YoloDetector.TemperatureCallback {
            // The reload runs on the UI thread, and the copy step is a no-op here because onCreate
            // already created the file.
            override fun onGpuSettingChanged(enabled: Boolean) {
                // GPU设置改变回调
                // 立即重新加载模型以应用新的GPU设置
                runOnUiThread {
                    // 获取模型文件路径（不存在时从assets复制）
                    val modelPath = copyAssetModelIfNeeded("20260410.tflite")
                    yoloDetector.initializeModel(modelPath)
                    Toast.makeText(this@MainActivity, "GPU设置已${if (enabled) "开启" else "关闭"}，模型已重新加载", Toast.LENGTH_SHORT).show()
                }
            }

            // The callback may arrive off the main thread, so the update is posted through
            // runOnUiThread.
            override fun onTemperatureStatusChanged(temp: Float, level: YoloDetector.TemperatureLevel, isPaused: Boolean) {
                // 温度状态改变时更新UI（确保在UI线程执行）
                runOnUiThread(TemperatureUpdateTask(this@MainActivity, temp, level, isPaused, 1))
            }
        })

        // 设置点击事件
        findViewById<ImageView>(R.id.btnBack).setOnClickListener(MainClickListener(this, 0))

        findViewById<ImageView>(R.id.btnSettings).setOnClickListener(MainClickListener(this, 1))

        // Called last, so camera frames can only start after the detector and sound manager exist.
        checkCameraPermission()
    }

    /**
     * Shows UI as a side effect: a toast and a login screen when logged out, a toast for the
     * trial, or the blocking VIP dialog; onCreate proceeds only when this returns true.
     */
    private fun checkDetectionPermission(): Boolean {
        if (!TokenManager.isLoggedIn()) {
            ToastUtil.showInfo(this, "请先登录")
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return false
        }

        // The when below has no else branch, so it must cover every DetectionPermissionStatus
        // case; adding a status breaks the build until it is handled here.
        val status = TokenManager.getDetectionPermissionStatus()
        // Returning false stops onCreate; the VIP dialog's buttons finish the activity, so it stays
        // open under the dialog. FREE_TRIAL still allows detection after showing the remaining days.
        return when (status) {
            is DetectionPermissionStatus.VIP -> {
                true
            }
            is DetectionPermissionStatus.FREE_TRIAL -> {
                // For example, remainingDays = 3 shows "免费试用剩余 3 天" each time onCreate runs.
                ToastUtil.showInfo(this, "免费试用剩余 ${status.remainingDays} 天")
                true
            }
            is DetectionPermissionStatus.NO_PERMISSION -> {
                showVipRequiredDialog()
                false
            }
        }
    }

    /**
     * Same gate without toasts, dialogs or navigation, for onResume; false means logged out or no
     * detection permission.
     */
    private fun checkDetectionPermissionSilent(): Boolean {
        if (!TokenManager.isLoggedIn()) {
            return false
        }
        return TokenManager.hasDetectionPermission()
    }

    /**
     * Not cancelable, so back or an outside tap cannot dismiss it; both buttons finish this
     * activity, and confirm opens VipActivity first.
     */
    private fun showVipRequiredDialog() {
        CommonDialog.Builder(this)
            .setTitle("开通会员")
            .setMessage("您的免费试用期已结束，开通会员后可继续使用定位功能")
            .setConfirmText("立即开通")
            .setCancelText("取消")
            .setOnConfirm {
                startActivity(Intent(this, VipActivity::class.java))
                finish()
            }
            .setOnCancel {
                finish()
            }
            .setCancelable(false)
            .build()
            .show()
    }

    /**
     * Order matters: the analyzer is cleared and the camera unbound first so no new frames arrive,
     * then the detector and executor are shut down; waiting on the executor is capped at 1 second.
     */
    override fun onDestroy() {
        super.onDestroy()

        // 清除ImageAnalysis analyzer
        imageAnalysis?.clearAnalyzer()
        imageAnalysis = null

        // 解绑相机
        cameraProvider?.unbindAll()
        cameraProvider = null

        // 关闭检测器资源
        if (::yoloDetector.isInitialized) {
            yoloDetector.close()
        }
        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
            try {
                cameraExecutor.awaitTermination(1, TimeUnit.SECONDS)
            } catch (e: Exception) {
                // ignore
            }
        }

        // 释放音效资源
        if (::soundManager.isInitialized) {
            soundManager.release()
        }

        // 清理Bitmap资源
        synchronized(bitmapLock) {
            reusableBitmap?.recycle()
            reusableBitmap = null
            reusableRotatedBitmap?.recycle()
            reusableRotatedBitmap = null
        }
    }

    override fun onPause() {
        super.onPause()
        // 停止温度UI更新
        temperatureUpdateHandler.removeCallbacks(temperatureUpdateRunnable)
    }

    /**
     * finish() does not end this method, so the settings reload and the temperature loop still
     * start, and onPause removes the loop as the activity goes away.
     */
    override fun onResume() {
        super.onResume()
        if (hasPermissionChecked && !checkDetectionPermissionSilent()) {
            finish()
        }
        // 重新加载检测器设置
        if (::yoloDetector.isInitialized) {
            // Runs on every resume, so changes made in DetectionSettingsActivity (opened by
            // openSettings) apply when this activity comes back to the front.
            yoloDetector.reloadSettings()
        }
        // 启动温度UI更新
        temperatureUpdateHandler.post(temperatureUpdateRunnable)
    }

    /**
     * 将assets中的模型文件复制到应用内部存储目录，返回文件路径
     */
    private fun copyAssetModelIfNeeded(modelFileName: String): String {
        // The copy is keyed only by file name under filesDir: if a file with that name exists, it
        // is reused even if the asset has changed. An asset that cannot be opened throws out to
        // the caller.
        val modelFile = File(filesDir, modelFileName)
        
        if (!modelFile.exists()) {
            // 从assets复制到内部存储
            assets.open(modelFileName).use { inputStream ->
                FileOutputStream(modelFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        }
        
        return modelFile.absolutePath
    }

    /**
     * Runs on the cameraExecutor thread for each frame; the whole conversion and detection happen
     * under bitmapLock.
     */
    private fun processImage(imageProxy: ImageProxy) {
        // 使用同步确保线程安全
        synchronized(bitmapLock) {
            val width = imageProxy.width
            val height = imageProxy.height
            
            // 尝试复用Bitmap，避免每次分配内存
            if (reusableBitmap == null || reusableBitmap!!.width != width || reusableBitmap!!.height != height) {
                reusableBitmap?.recycle()
                reusableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }
            
            // 从 ImageProxy 复制像素数据到可重用的 Bitmap
            val buffer = imageProxy.planes[0].buffer
            reusableBitmap!!.copyPixelsFromBuffer(buffer)
            
            // 旋转 90 度，创建可重用的旋转Bitmap
            val rotatedWidth = height
            val rotatedHeight = width
            
            if (reusableRotatedBitmap == null || reusableRotatedBitmap!!.width != rotatedWidth || reusableRotatedBitmap!!.height != rotatedHeight) {
                reusableRotatedBitmap?.recycle()
                reusableRotatedBitmap = Bitmap.createBitmap(rotatedWidth, rotatedHeight, Bitmap.Config.ARGB_8888)
            }
            
            // 使用Canvas进行旋转，避免创建新Bitmap
            val canvas = Canvas(reusableRotatedBitmap!!)
            canvas.save()
            canvas.translate(rotatedWidth / 2f, rotatedHeight / 2f)
            canvas.rotate(90f)
            canvas.translate(-width / 2f, -height / 2f)
            canvas.drawBitmap(reusableBitmap!!, 0f, 0f, null)
            canvas.restore()
            
            // 保存旋转后的尺寸供后续UI更新使用
            rotatedBitmapWidth = rotatedWidth
            rotatedBitmapHeight = rotatedHeight

            // 运行 YOLO 检测（使用旋转后的Bitmap）
            val detections = yoloDetector.detect(reusableRotatedBitmap!!)

            // 更新 UI
            runOnUiThread(MultiTaskRunnable(7, detections, this))
        }

        // Closing the proxy lets CameraX deliver the next frame; with KEEP_ONLY_LATEST, frames
        // that arrived meanwhile are dropped and only the newest is delivered.
        imageProxy.close()
    }

    /**
     * Runs on the UI thread. For example, confidences 0.62 and 0.91 give count 2 and max 0.91, so
     * the card shows 2 found at 91%, and the sound is played with 0.91; an empty list resets the
     * card and clears the boxes.
     */
    private fun showDetections(detections: List<YoloDetector.Detection>) {
        if (detections.isNotEmpty()) {
            val maxConfidence = detections.maxOf { it.confidence }
            val count = detections.size
            val avgConfidence = detections.map { it.confidence }.average().toFloat()

            updateDetectionUI(
                state = DetectionState.DETECTED,
                count = count,
                maxConfidence = maxConfidence,
                avgConfidence = avgConfidence
            )

            // 绘制检测框
            showDetectionBoxes(detections)

            // 播放检测到虫草的音效
            soundManager.playDetectionSound(maxConfidence)
        } else {
            updateDetectionUI(DetectionState.NOT_DETECTED)
            // 清除检测框
            overlayView.clearDetections()
        }
    }

    /**
     * 在叠加层上显示检测框
     */
    private fun showDetectionBoxes(detections: List<YoloDetector.Detection>) {
        // Both are 0 before the first layout pass; the early return then leaves the old boxes on
        // the overlay.
        val previewWidth = previewView.width.toFloat()
        val previewHeight = previewView.height.toFloat()
        
        if (previewWidth == 0f || previewHeight == 0f) return
        if (rotatedBitmapWidth == 0 || rotatedBitmapHeight == 0) return
        
        // 相机图像尺寸（旋转后）
        val imageWidth = rotatedBitmapWidth.toFloat()
        val imageHeight = rotatedBitmapHeight.toFloat()

        // PreviewView 使用 FILL_CENTER 时：图像缩放以填充视图，然后居中裁剪
        // 计算缩放比例（图像到视图）
        val scaleX: Float
        val scaleY: Float
        var offsetX = 0f
        var offsetY = 0f
        
        // FILL_CENTER：图像按比例缩放以填充视图，多余部分被裁剪
        val imageRatio = imageWidth / imageHeight
        val previewRatio = previewWidth / previewHeight
        
        // Example: a 480x640 image (ratio 0.75) in a 1080x2340 preview (ratio about 0.46) is
        // relatively wider, so scale = 2340/640 = 3.65625, the scaled width is 1755 and offsetX =
        // (1755 - 1080)/2 = 337.5.
        if (imageRatio > previewRatio) {
            // 图像更宽，需要按高度缩放，宽度需要裁剪
            scaleY = previewHeight / imageHeight
            scaleX = scaleY
            offsetX = (imageWidth * scaleX - previewWidth) / 2
        } else {
            // 图像更高，需要按宽度缩放，高度需要裁剪
            scaleX = previewWidth / imageWidth
            scaleY = scaleX
            offsetY = (imageHeight * scaleY - previewHeight) / 2
        }

        val boxes = mutableListOf<DetectionOverlayView.DetectionBox>()
        // The math treats detection coordinates as pixels in the rotated bitmap; continuing the
        // example, x1 = 100 maps to 100 * 3.65625 - 337.5 = 28.125 in the view.
        detections.forEach { det ->
            // 将旋转后图像中的像素坐标按缩放比例转换
            val imgX1 = det.x1 * scaleX
            val imgY1 = det.y1 * scaleY
            val imgX2 = det.x2 * scaleX
            val imgY2 = det.y2 * scaleY
            
            // 减去裁剪偏移，得到视图坐标
            val viewX1 = imgX1 - offsetX
            val viewY1 = imgY1 - offsetY
            val viewX2 = imgX2 - offsetX
            val viewY2 = imgY2 - offsetY

            // 确保坐标在预览范围内
            val clampedX1 = viewX1.coerceIn(0f, previewWidth)
            val clampedY1 = viewY1.coerceIn(0f, previewHeight)
            val clampedX2 = viewX2.coerceIn(0f, previewWidth)
            val clampedY2 = viewY2.coerceIn(0f, previewHeight)
            
            // 确保 x1 < x2, y1 < y2
            val minX = minOf(clampedX1, clampedX2)
            val maxX = maxOf(clampedX1, clampedX2)
            val minY = minOf(clampedY1, clampedY2)
            val maxY = maxOf(clampedY1, clampedY2)
            
            val box = DetectionOverlayView.DetectionBox(
                left = minX,
                top = minY,
                right = maxX,
                bottom = maxY,
                confidence = det.confidence
            )

            boxes.add(box)
        }

        // Replaces the overlay's whole box list each frame rather than appending.
        overlayView.setDetectionBoxes(boxes)
    }

    /**
     * message is used only by ERROR, and count and maxConfidence only by DETECTED; the other
     * states ignore them.
     */
    private fun updateDetectionUI(
        state: DetectionState,
        message: String = "",
        count: Int = 0,
        maxConfidence: Float = 0f,
        avgConfidence: Float = 0f
    ) {
        when (state) {
            DetectionState.DETECTING -> {
                detectionIcon.setImageResource(R.drawable.ic_detect)
                detectionIcon.setColorFilter(ContextCompat.getColor(this, R.color.detection_blue))
                detectionResultTitle.text = "正在检测..."
                detectionResultSubtitle.text = "请将虫草对准屏幕中央"
                detectionResultSubtitle.visibility = View.VISIBLE
                confidenceProgress.visibility = View.GONE
            }
            DetectionState.DETECTED -> {
                detectionIcon.setImageResource(R.drawable.ic_check)
                detectionIcon.setColorFilter(ContextCompat.getColor(this, R.color.detection_green))
                detectionResultTitle.text = "发现 ${count} 个虫草"
                // toInt truncates, so 0.999 shows 99%; the same value drives the progress bar.
                val confidencePercent = (maxConfidence * 100).toInt()
                detectionResultSubtitle.text = "置信度 ${confidencePercent}%"
                detectionResultSubtitle.visibility = View.VISIBLE
                confidenceProgress.visibility = View.VISIBLE
                confidenceProgress.progress = confidencePercent
            }
            DetectionState.NOT_DETECTED -> {
                detectionIcon.setImageResource(R.drawable.ic_detect)
                detectionIcon.setColorFilter(ContextCompat.getColor(this, R.color.detection_gray))
                detectionResultTitle.text = "未发现虫草"
                detectionResultSubtitle.text = "请调整位置后重试"
                detectionResultSubtitle.visibility = View.VISIBLE
                confidenceProgress.visibility = View.GONE
            }
            DetectionState.ERROR -> {
                detectionIcon.setImageResource(R.drawable.ic_info)
                detectionIcon.setColorFilter(ContextCompat.getColor(this, R.color.detection_red))
                detectionResultTitle.text = message
                detectionResultSubtitle.visibility = View.GONE
                confidenceProgress.visibility = View.GONE
            }
        }
    }

    /**
     * If the permission is already held, the camera starts right away; otherwise startCamera waits
     * for onRequestPermissionsResult.
     */
    private fun checkCameraPermission() {
        val hasCamera = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        if (hasCamera) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // A denial or an empty result, such as an interrupted request, does nothing: the
            // camera never starts and the card keeps its layout default.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            }
        }
    }

    private fun startCamera() {
        // The provider is resolved asynchronously; the listener runs on the main executor once the
        // future completes.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener(MultiTaskRunnable(8, this, cameraProviderFuture), ContextCompat.getMainExecutor(this))
    }

    /**
     * Allocates a fresh bitmap and a second rotated copy on every call, unlike processImage, which
     * reuses two bitmaps under the lock.
     */
    private fun toBitmap(imageProxy: ImageProxy): Bitmap {
        val buffer: ByteBuffer = imageProxy.planes[0].buffer

        val bitmap = Bitmap.createBitmap(
            imageProxy.width,
            imageProxy.height,
            Bitmap.Config.ARGB_8888
        )

        bitmap.copyPixelsFromBuffer(buffer)

        // 旋转 90 度
        val matrix = Matrix()
        matrix.postRotate(90f)
        // With filter set to true the rotation is bilinear-filtered; the result is the height by
        // width of the source.
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        return rotatedBitmap
    }

    /**
     * 更新温度显示（每5秒调用一次）
     */
    private fun updateTemperatureDisplay() {
        try {
            // Runs on the main looper every 5 seconds while resumed; any exception from the
            // detector is swallowed and the card keeps its last values.
            val (cpuTemp, gpuTemp, level) = yoloDetector.getCurrentTemperatureData()
            // The card shows the hotter sensor: CPU 41.5 and GPU 47.2 give 47.2, shown as "47°C"
            // after truncation.
            val maxTemp = maxOf(cpuTemp, gpuTemp)
            // Paused is derived here only from the CRITICAL level.
            val isPaused = level == YoloDetector.TemperatureLevel.CRITICAL
            
            // 在UI线程更新
            // This already runs on the main looper, so the task runs right away.
            runOnUiThread(TemperatureUpdateTask(this, maxTemp, level, isPaused, 0))
        } catch (e: Exception) {
        }
    }

    /**
     * 根据温度状态更新UI
     */
    private fun updateTemperatureUI(
        maxTemp: Float,
        level: YoloDetector.TemperatureLevel,
        isPaused: Boolean
    ) {
        // 更新温度文字
        temperatureText.text = "${maxTemp.toInt()}°C"
        
        // 根据温度状态设置颜色和样式
        when (level) {
            // Every branch sets the background, icon tint and text color, so moving from any level
            // to any other fully restores the card.
            YoloDetector.TemperatureLevel.COOL -> {
                // 正常状态
                temperatureCard.setBackgroundResource(R.drawable.bg_temperature_card)
                temperatureIcon.setColorFilter(ContextCompat.getColor(this, R.color.white))
                temperatureText.setTextColor(ContextCompat.getColor(this, R.color.white))
                temperatureStatus.visibility = View.GONE
            }
            YoloDetector.TemperatureLevel.WARM -> {
                // 警告状态
                temperatureCard.setBackgroundResource(R.drawable.bg_temperature_card)
                temperatureIcon.setColorFilter(ContextCompat.getColor(this, R.color.temperature_warm))
                temperatureText.setTextColor(ContextCompat.getColor(this, R.color.temperature_warm))
                temperatureStatus.visibility = View.VISIBLE
                temperatureStatus.text = "节能中"
                temperatureStatus.setTextColor(ContextCompat.getColor(this, R.color.temperature_warm))
            }
            YoloDetector.TemperatureLevel.HOT -> {
                // 热状态
                temperatureCard.setBackgroundResource(R.drawable.bg_temperature_card)
                temperatureIcon.setColorFilter(ContextCompat.getColor(this, R.color.temperature_hot))
                temperatureText.setTextColor(ContextCompat.getColor(this, R.color.temperature_hot))
                temperatureStatus.visibility = View.VISIBLE
                temperatureStatus.text = "优化中"
                temperatureStatus.setTextColor(ContextCompat.getColor(this, R.color.temperature_hot))
            }
            YoloDetector.TemperatureLevel.CRITICAL -> {
                // 严重状态：严重状态背景，白色文字
                temperatureCard.setBackgroundResource(R.drawable.bg_temperature_critical)
                temperatureIcon.setColorFilter(ContextCompat.getColor(this, R.color.white))
                temperatureText.setTextColor(ContextCompat.getColor(this, R.color.white))
                temperatureStatus.visibility = View.VISIBLE
                temperatureStatus.text = "冷却中"
                temperatureStatus.setTextColor(ContextCompat.getColor(this, R.color.white))
            }
        }
    }

    /**
     * Static entry points that let the listener and task objects built in this class call its
     * private members; each takes the activity as a parameter.
     */
    companion object {
        @JvmStatic
        fun finishActivity(activity: MainActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun openSettings(activity: MainActivity, view: View) {
            activity.startActivity(Intent(activity, DetectionSettingsActivity::class.java))
        }

        @JvmStatic
        fun showDetectingState(activity: MainActivity) {
            activity.updateDetectionUI(DetectionState.DETECTING)
        }

        @JvmStatic
        fun showCameraError(activity: MainActivity) {
            activity.updateDetectionUI(DetectionState.ERROR, "相机启动失败")
        }

        @JvmStatic
        fun postTemperatureUi(activity: MainActivity, maxTemp: Float, level: YoloDetector.TemperatureLevel, isPaused: Boolean) {
            activity.updateTemperatureUI(maxTemp, level, isPaused)
        }

        /** What the temperature callback (onTemperatureStatusChanged) posts to the UI thread. */
        @JvmStatic
        fun postTemperatureStatus(activity: MainActivity, temp: Float, level: YoloDetector.TemperatureLevel, isPaused: Boolean) {
            activity.updateTemperatureUI(temp, level, isPaused)
        }

        @JvmStatic
        fun processImageProxy(activity: MainActivity, imageProxy: ImageProxy) {
            activity.processImage(imageProxy)
        }

        @JvmStatic
        fun showDetections(detections: List<YoloDetector.Detection>, activity: MainActivity) {
            activity.showDetections(detections)
        }

        /**
         * The listener runs on the main executor, so the tasks posted with runOnUiThread below run
         * immediately.
         */
        @JvmStatic
        fun onCameraProviderReady(activity: MainActivity, cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) = with(activity) {
            // get() does not block here, since the listener only runs after the future has
            // completed.
            cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // KEEP_ONLY_LATEST drops frames while processImage is busy, so detection latency does
            // not build a queue; RGBA_8888 output is what processImage relies on for its direct
            // pixel copy.
            imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build()

            // 设置分析器，将每帧交给 YOLO 检测
            imageAnalysis?.setAnalyzer(cameraExecutor, CameraResultCallback(this))

            // 设置 PreviewView 的缩放类型为 FILL_CENTER
            previewView.scaleType = PreviewView.ScaleType.FILL_CENTER

            // 设置预览表面
            preview.setSurfaceProvider(previewView.surfaceProvider)

            try {
                // Unbinding first means calling startCamera again cannot leave earlier use cases
                // bound alongside the new ones.
                cameraProvider?.unbindAll()
                // Binding to this activity's lifecycle lets CameraX stop and start the camera with
                // it.
                cameraProvider?.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
                // Success and failure post tasks with different codes, 0 here and 1 in the catch,
                // so the card can show a detecting or an error state.
                runOnUiThread(MainLifecycleTask(this, 0))
            } catch (e: Exception) {
                runOnUiThread(MainLifecycleTask(this, 1))
            }
        }
    }
}
