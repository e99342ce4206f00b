/*
 * Opens the detection settings screen from SettingsActivity and checks its defaults. It then taps
 * each control and reads the detection_settings preferences at once, showing that each change is
 * written immediately rather than on leaving. A fresh instance built afterwards must show the
 * stored choices, which shows the screen reads them back on start.
 */
package com.evtefen.cord

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(CordTestRunner::class)
class DetectionSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Small extensions keep each state check to a single expression.
     */
    private fun DetectionSettingsActivity.checked(id: Int) = findViewById<CompoundButton>(id).isChecked
    private fun DetectionSettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun eachControlIsStoredAtOnceAndShownBack() {
        val settingsScreen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settingsScreen.findViewById<View>(R.id.itemDetectionSettings).performClick()
        val intent = shadowOf(settingsScreen).nextStartedActivity
        assertEquals(DetectionSettingsActivity::class.java.name, intent.component?.className)

        // The screen is built with the intent SettingsActivity produced, so it starts as it would
        // from that row.
        val screen = Robolectric.buildActivity(DetectionSettingsActivity::class.java, intent).setup().get()
        // The defaults are medium sensitivity, temperature protection off, performance and sound
        // on, and GPU off.
        assertTrue(screen.checked(R.id.rbConfidenceMedium) && screen.checked(R.id.rbTempOff))
        assertTrue(screen.checked(R.id.switchPerformance) && screen.checked(R.id.switchSound) && !screen.checked(R.id.switchGpu))
        assertEquals("当前：中灵敏度", screen.text(R.id.tvConfidenceDesc))
        assertEquals("当前：温度保护已关闭", screen.text(R.id.tvTemperatureDesc))

        // Each tap flips one control: GPU turns on, and the performance and sound switches, which
        // were on, turn off.
        listOf(R.id.rbConfidenceHigh, R.id.rbTemp45, R.id.switchGpu, R.id.switchPerformance, R.id.switchSound)
            .forEach { screen.findViewById<View>(it).performClick() }
        val prefs = app.getSharedPreferences("detection_settings", Context.MODE_PRIVATE)
        // High sensitivity is stored as 2, and the 45°C limit is stored as 1.
        assertEquals(2, prefs.getInt("confidence_level", -1))
        assertEquals(1, prefs.getInt("temperature_control", -1))
        // Reading prefs.all means a key that was never written shows as null instead of a default,
        // so the assertion also proves each key was written.
        assertEquals(listOf(true, false, false), listOf("gpu_acceleration", "performance_adaptive", "sound_enabled").map { prefs.all[it] })
        assertEquals("当前：高灵敏度", screen.text(R.id.tvConfidenceDesc))
        assertEquals("当前：CPU温度≥45°C时暂停检测", screen.text(R.id.tvTemperatureDesc))
        screen.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(screen.isFinishing)

        // Built without the intent, so its state comes from the stored preferences.
        val again = Robolectric.buildActivity(DetectionSettingsActivity::class.java).setup().get()
        assertTrue(again.checked(R.id.rbConfidenceHigh) && again.checked(R.id.rbTemp45) && again.checked(R.id.switchGpu))
        assertTrue(!again.checked(R.id.switchPerformance) && !again.checked(R.id.switchSound))
    }
}
