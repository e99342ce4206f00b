/*
 * Draws up to three detection rectangles with confidence labels over other content, and smooths
 * them from frame to frame. setDetectionBoxes drops boxes that are too small. If any remain,
 * updateTrackedBoxes pairs them with the boxes already on screen by IoU and blends their positions
 * with smoothBox. If none remain, handleMissingDetection fades the current boxes for a few calls
 * before clearing them. displayedBoxes, missingFrames and lastFrameTime carry state between calls.
 * Both public methods end with invalidate(), which Android requires on the UI thread, so onDraw
 * repaints from displayedBoxes.
 */
package com.evtefen.cord

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.hypot

/**
 * 检测结果覆盖层
 * 用于绘制检测框
 */
class DetectionOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    /**
     * Stroke used for each box outline.
     */
    private val paint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 8f
    }
    
    private val textPaint = Paint().apply {
        color = Color.GREEN
        textSize = 48f
        style = Paint.Style.FILL
    }
    
    /**
     * Fill drawn behind each label so the text stays readable.
     */
    private val backgroundPaint = Paint().apply {
        color = Color.parseColor("#80000000")  // 半透明黑色
        style = Paint.Style.FILL
    }
    
    // 调试用的标记点画笔
    private val debugPaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    
    private val centerPaint = Paint().apply {
        color = Color.YELLOW
        style = Paint.Style.FILL
    }
    
    private var detectionBoxes = listOf<DetectionBox>()
    
    // 用于平滑显示的数据结构
    data class TrackedBox(
        val box: DetectionBox,
        val id: Int = 0,
        var missingCount: Int = 0
    )
    
    /**
     * The only list onDraw renders. handleMissingDetection replaces it, and updateTrackedBoxes
     * clears and refills it.
     */
    private var displayedBoxes = mutableListOf<TrackedBox>()
    private val maxDisplayBoxes = 3  // 最大显示框数量
    private val maxMissingFrames = 3  // 连续消失3帧后完全删除
    private val smoothingFactor = 0.85f  // 平滑系数
    private val minBoxSize = 15f  // 最小框尺寸，过滤噪声
    private val iouThreshold = 0.2f  // IoU阈值
    
    // 连续未检测到的帧数
    private var missingFrames = 0
    
    // 上一帧时间（用于动态平滑）
    private var lastFrameTime = 0L
    
    data class DetectionBox(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val confidence: Float
    )
    
    /**
     * 计算两个框的IoU (Intersection over Union)
     */
    private fun calculateIoU(box1: DetectionBox, box2: DetectionBox): Float {
        /**
         * Corners of the overlap rectangle: the larger left/top and the smaller right/bottom.
         */
        val x1 = maxOf(box1.left, box2.left)
        val y1 = maxOf(box1.top, box2.top)
        val x2 = minOf(box1.right, box2.right)
        val y2 = minOf(box1.bottom, box2.bottom)
        
        /**
         * Boxes that are apart, or only touch, give no overlap. For (0,0,10,10) and (5,0,15,10)
         * the overlap is 5×10=50 and the union is 100+100−50=150, so IoU is 0.333.
         */
        if (x2 <= x1 || y2 <= y1) return 0f
        
        val intersection = (x2 - x1) * (y2 - y1)
        val area1 = (box1.right - box1.left) * (box1.bottom - box1.top)
        val area2 = (box2.right - box2.left) * (box2.bottom - box2.top)
        val union = area1 + area2 - intersection
        
        /**
         * Guards against division by zero for boxes with zero area.
         */
        return if (union > 0) intersection / union else 0f
    }
    
    /**
     * 处理连续丢失的检测
     */
    private fun handleMissingDetection() {
        // Fades only while boxes exist and fewer than maxMissingFrames misses have passed.
        // Otherwise it clears and resets the counter, even when nothing was shown.
        if (displayedBoxes.isNotEmpty() && missingFrames < maxMissingFrames) {
            missingFrames++
            // 保持显示但逐渐降低置信度
            val alpha = 1f - (missingFrames.toFloat() / maxMissingFrames)
            val fadedBoxes = displayedBoxes.map { tracked ->
                val fadedBox = tracked.box.copy(
                    confidence = tracked.box.confidence * alpha
                )
                TrackedBox(fadedBox, tracked.id, tracked.missingCount + 1)
            }
            displayedBoxes = fadedBoxes.toMutableList()
        } else {
            // 完全清除
            displayedBoxes.clear()
            missingFrames = 0
        }
    }
    
    /**
     * 智能平滑算法 - 基于时间和运动速度的动态平滑系数
     */
    private fun smoothBox(oldBox: DetectionBox, newBox: DetectionBox, factor: Float, deltaTime: Long): DetectionBox {
        // 动态调整平滑系数：时间越长，跟随越快
        val timeScale = (deltaTime / 33f).coerceIn(0.8f, 1.5f)  // 基准帧间隔约33ms
        // At 33 ms, timeScale is 1.0. At 100 ms it is capped at 1.5, so 0.9 becomes 1.35, which is
        // capped at 0.95. At 10 ms it is raised to 0.8, so 0.9 becomes 0.72.
        val adjustedFactor = (factor * timeScale).coerceIn(0.5f, 0.95f)
        
        // 计算运动速度，快速运动时增加平滑系数
        val velocity = hypot((newBox.left + newBox.right) / 2f - (oldBox.left + oldBox.right) / 2f,
                            (newBox.top + newBox.bottom) / 2f - (oldBox.top + oldBox.bottom) / 2f)
        // velocity is the distance in pixels between the two box centres. Above 50, the weight on
        // the new box rises by 0.05, up to 0.95.
        val velocityFactor = if (velocity > 50f) {
            (adjustedFactor + 0.05f).coerceAtMost(0.95f)  // 快速运动时增加平滑系数
        } else {
            adjustedFactor
        }
        // Each edge is old×(1−f)+new×f. For old left 100, new left 200 and f=0.9, this gives 190.
        // Confidence is taken from the new box without blending.
        val velocityInverse = 1f - velocityFactor
        
        return DetectionBox(
            left = oldBox.left * velocityInverse + newBox.left * velocityFactor,
            top = oldBox.top * velocityInverse + newBox.top * velocityFactor,
            right = oldBox.right * velocityInverse + newBox.right * velocityFactor,
            bottom = oldBox.bottom * velocityInverse + newBox.bottom * velocityFactor,
            confidence = newBox.confidence
        )
    }
    
    /**
     * 更新跟踪的框
     */
    private fun updateTrackedBoxes(newBoxes: List<DetectionBox>, deltaTime: Long) {
        // Matching is greedy, in newBoxes order. Each old box can match at most one new box.
        val updatedBoxes = mutableListOf<TrackedBox>()
        val usedOldBoxIndices = mutableSetOf<Int>()
        
        // 使用IoU进行最佳匹配
        newBoxes.forEachIndexed { newIndex, newBox ->
            var bestMatchIndex = -1
            var bestIoU = 0f
            
            // 寻找最佳匹配（IoU最高）
            displayedBoxes.forEachIndexed { oldIndex, trackedBox ->
                if (oldIndex !in usedOldBoxIndices) {
                    val iou = calculateIoU(trackedBox.box, newBox)
                    // IoU must exceed the threshold strictly. On a tie, the earlier old index
                    // wins.
                    if (iou > bestIoU && iou > iouThreshold) {
                        bestIoU = iou
                        bestMatchIndex = oldIndex
                    }
                }
            }
            
            if (bestMatchIndex >= 0) {
                // 找到匹配，标记为已使用
                usedOldBoxIndices.add(bestMatchIndex)
                
                // 基于IoU动态调整平滑系数
                val dynamicFactor = when {
                    // Higher overlap gives more weight to the new position in smoothBox.
                    bestIoU > 0.6f -> 0.9f  // 高重叠，快速跟随
                    bestIoU > 0.3f -> 0.8f  // 中等重叠，中速跟随
                    else -> 0.7f            // 低重叠，慢速跟随
                }
                
                val smoothedBox = smoothBox(displayedBoxes[bestMatchIndex].box, newBox, dynamicFactor, deltaTime)
                // id becomes the new box's index and the miss count resets. Old boxes that match
                // nothing are dropped.
                updatedBoxes.add(TrackedBox(smoothedBox, newIndex, 0))
            } else {
                // 新框，直接添加
                updatedBoxes.add(TrackedBox(newBox, newIndex, 0))
            }
        }
        
        // 更新显示列表
        displayedBoxes.clear()
        // The result holds exactly one entry per new box, in input order.
        displayedBoxes.addAll(updatedBoxes)
    }
    
    /**
     * 设置检测框并执行平滑算法
     */
    fun setDetectionBoxes(boxes: List<DetectionBox>) {
        val currentTime = System.currentTimeMillis()
        // The first call, with no previous timestamp, assumes a 33 ms interval.
        val deltaTime = if (lastFrameTime > 0) currentTime - lastFrameTime else 33L
        lastFrameTime = currentTime
        
        // Filtering happens before take(), so small boxes never use up one of the three slots.
        if (boxes.isNotEmpty()) {
            // 过滤掉太小的框（可能是噪声）
            val filteredBoxes = boxes.filter { box ->
                (box.right - box.left) >= minBoxSize && (box.bottom - box.top) >= minBoxSize
            }.take(maxDisplayBoxes)
            
            // A frame with only small boxes counts as a missed detection.
            if (filteredBoxes.isEmpty()) {
                // 如果过滤后为空，处理为未检测到
                handleMissingDetection()
            } else {
                // 重置丢失计数
                missingFrames = 0
                // 更新跟踪框并执行平滑
                updateTrackedBoxes(filteredBoxes, deltaTime)
            }
        } else {
            // 处理未检测到的情况
            handleMissingDetection()
        }
        
        invalidate()
    }
    
    /**
     * 清除检测框
     */
    fun clearDetections() {
        // lastFrameTime is kept, so the next deltaTime is measured from the last setDetectionBoxes
        // call.
        detectionBoxes = listOf()
        displayedBoxes.clear()
        missingFrames = 0
        invalidate()
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // 只在有框时才绘制
        if (displayedBoxes.isEmpty()) return
        
        displayedBoxes.forEachIndexed { index, trackedBox ->
            val box = trackedBox.box
            // 绘制多个检测框
            val rect = RectF(box.left, box.top, box.right, box.bottom)
            canvas.drawRect(rect, paint)
            
            // 绘制置信度和编号
            val text = "虫草${index + 1} ${(box.confidence * 100).toInt()}%"
            val textWidth = textPaint.measureText(text)
            // Line height from ascent to descent, used to size the label background.
            val textHeight = textPaint.fontMetrics.let { it.descent - it.ascent }
            
            // 多个标签时需要调整文字位置
            val verticalOffset = index * (textHeight + 20)
            
            // 绘制文字背景
            canvas.drawRect(
                box.left, 
                box.top - textHeight - 16 - verticalOffset,
                box.left + textWidth + 32, 
                box.top - verticalOffset,
                backgroundPaint
            )
            
            // 绘制文字
            canvas.drawText(
                text,
                box.left + 16,
                box.top - 8 - verticalOffset,
                textPaint
            )
        }
    }
}
