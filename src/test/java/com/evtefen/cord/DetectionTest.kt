package com.evtefen.cord

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** Detection (MainActivity): camera stand-in frames through the model stand-in to the result card, overlay and sound. */
@RunWith(CordTestRunner::class)
@Config(shadows = [PixelShadows.PixelCanvas::class, PixelShadows.PixelBitmap::class])
class DetectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        System.clearProperty("cord.camera.image")
        screen?.pause()?.stop()?.destroy()
    }

    /**
     * A 320x240 camera frame as the sensor sees it, white, with an 80x80 square of [grey] at (40, 40), off centre so
     * that the frame's turn shows (none if null). Turned upright (90° clockwise) it is 240x320, the square at (120, 40).
     */
    private fun frame(grey: Int?): String {
        val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, 320, 240)
        if (grey != null) {
            g.color = java.awt.Color(grey, grey, grey)
            g.fillRect(40, 40, 80, 80)
        }
        g.dispose()
        val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        return file.path
    }

    private fun launch(image: String?, grant: Boolean = true): MainActivity {
        TestSupport.signIn(app)
        // Adaptive performance off keeps the detection interval within the 500 ms result cache, so the card holds
        // steady (with it on, a slow device may wait 1 s between detections, and the card shows "未发现虫草" meanwhile).
        DetectionSettings.getInstance(app).setPerformanceAdaptive(false)
        image?.let { System.setProperty("cord.camera.image", it) }
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).also { screen = it }.setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.awaitTitle(title: String) = TestSupport.waitUntil { text(R.id.detectionResultTitle) == title }

    /**
     * What the overlay draws, as the legacy canvas records it (it records no RectF, so the box itself is not
     * listed): for each box, its label and, under the label, a background whose bottom-left is the box's
     * top-left corner.
     */
    private fun MainActivity.drawOverlay(): ShadowCanvas {
        val overlay = findViewById<DetectionOverlayView>(R.id.overlayView)
        val canvas = Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888))
        overlay.draw(canvas)
        return shadowOf(canvas)
    }

    @Test
    fun darkObjectIsFoundWithBoxAndDropsAndPlainFrameIsNot() {
        val main = launch(frame(20), grant = false)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val tones = ShadowToneGenerator.getPlayedTones().size

        main.awaitTitle("发现 1 个虫草")
        val progress = main.findViewById<ProgressBar>(R.id.confidenceProgress)
        assertEquals(View.VISIBLE, progress.visibility)
        assertTrue(progress.progress in 80..89) // 20/255 grey on white, 1/12 of the frame: about 0.84
        assertEquals("置信度 ${progress.progress}%", main.text(R.id.detectionResultSubtitle))
        val drawn = main.drawOverlay()
        assertEquals("虫草1 ${progress.progress}%", drawn.getDrawnTextEvent(0).text)
        // the box's top-left corner is the square's, (120, 40) in the upright frame, whose centre (120, 160) is the
        // overlay's (FILL_CENTER)
        val overlay = main.findViewById<View>(R.id.overlayView)
        val scale = maxOf(overlay.width / 240f, overlay.height / 320f)
        assertEquals(overlay.width / 2f, drawn.getDrawnRect(0).left, 4f)
        assertEquals(overlay.height / 2f - 120 * scale, drawn.getDrawnRect(0).bottom, 4f)
        val drops = ShadowToneGenerator.getPlayedTones().size - tones
        assertTrue(drops > 0 && drops % 4 == 0) // bursts of 4 drops at >= 80 %

        System.setProperty("cord.camera.image", frame(null))
        main.awaitTitle("未发现虫草")
        assertEquals("请调整位置后重试", main.text(R.id.detectionResultSubtitle))
        assertEquals(View.GONE, progress.visibility)
        assertEquals(0, main.drawOverlay().textHistoryCount)
    }

    @Test
    fun soundConfidenceAndGpuSettingsApply() {
        DetectionSettings.getInstance(app).setSoundEnabled(false)
        val main = launch(frame(128)) // a mid-grey object scores a little under 0.5
        val tones = ShadowToneGenerator.getPlayedTones().size
        main.awaitTitle("发现 1 个虫草")
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size)

        main.findViewById<View>(R.id.btnSettings).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(DetectionSettingsActivity::class.java.name, next.component?.className)
        screen!!.pause()
        Robolectric.buildActivity(DetectionSettingsActivity::class.java, next).setup().get().run {
            findViewById<View>(R.id.rbConfidenceLow).performClick()
            findViewById<View>(R.id.switchGpu).performClick()
            finish()
        }
        screen!!.resume()
        assertEquals("GPU设置已开启，模型已重新加载", ShadowToast.getTextOfLatestToast())
        main.awaitTitle("未发现虫草") // 低 needs 0.6

        main.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun temperatureCardRefreshesEvery5sAndProtectionPausesDetection() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 900))
        DetectionSettings.getInstance(app).temperatureControlLevel = 2 // pause at 50 °C
        val main = launch(null)
        TestSupport.waitUntil { // no frames: only the card's own 5 s refresh reads the detector's temperatures
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            main.text(R.id.temperatureStatus) == "冷却中"
        }
        System.setProperty("cord.camera.image", frame(20))
        main.awaitTitle("未发现虫草")
    }

    @Test
    fun hotDeviceKeepsItsLongerIntervalAfterADetection() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 380))
        DetectionSettings.getInstance(app).temperatureControlLevel = 2 // hot from 45 °C; the CPU reads 38 + 8 = 46 °C
        val main = launch(null)
        TestSupport.waitUntil {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            main.text(R.id.temperatureStatus) == "优化中"
        }
        System.setProperty("cord.camera.image", frame(20))
        main.awaitTitle("发现 1 个虫草")
        val interval = YoloDetectorTFLite::class.java.getDeclaredField("detectionInterval").apply { isAccessible = true }
        assertEquals(800L, interval.get(main.yoloDetector)) // hot: 800 ms, not the 333 ms of a cool medium device
    }
}
