/*
 * Shows and edits the detection options held by the shared DetectionSettings object. On creation
 * it binds the layout's controls, copies the stored values into them, and only then attaches
 * listeners. The companion's static handlers take the activity as a parameter and write each
 * changed control straight back to settings. For the two radio groups, they also refresh the
 * matching description text. The handlers rely on the settings field and bound views, so both must
 * be set up before any control can change.
 */
package com.evtefen.cord

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class DetectionSettingsActivity : AppCompatActivity() {
    
    private lateinit var btnBack: LinearLayout
    
    // 检测灵敏度
    private lateinit var rgConfidence: RadioGroup
    private lateinit var rbConfidenceLow: RadioButton
    private lateinit var rbConfidenceMedium: RadioButton
    private lateinit var rbConfidenceHigh: RadioButton
    private lateinit var tvConfidenceDesc: TextView
    
    // 性能设置
    private lateinit var switchGpu: Switch
    private lateinit var switchPerformance: Switch
    
    // 温度控制
    private lateinit var rgTemperature: RadioGroup
    private lateinit var rbTempOff: RadioButton
    private lateinit var rbTemp45: RadioButton
    private lateinit var rbTemp50: RadioButton
    private lateinit var tvTemperatureDesc: TextView
    
    // 其他设置
    private lateinit var switchSound: Switch
    
    /**
     * Obtained once in onCreate; every read in loadSettings and every write in the companion
     * handlers goes through this single object.
     */
    private lateinit var settings: DetectionSettings
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detection_settings)
        
        settings = DetectionSettings.getInstance(this)
        
        // The views are lateinit, so initViews must run before loadSettings reads them.
        // loadSettings checks buttons before setupListeners attaches any listener, so restoring
        // stored values writes nothing back.
        initViews()
        loadSettings()
        setupListeners()
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        
        // 检测灵敏度
        rgConfidence = findViewById(R.id.rgConfidence)
        rbConfidenceLow = findViewById(R.id.rbConfidenceLow)
        rbConfidenceMedium = findViewById(R.id.rbConfidenceMedium)
        rbConfidenceHigh = findViewById(R.id.rbConfidenceHigh)
        tvConfidenceDesc = findViewById(R.id.tvConfidenceDesc)
        
        // 性能设置
        switchGpu = findViewById(R.id.switchGpu)
        switchPerformance = findViewById(R.id.switchPerformance)
        
        // 温度控制
        rgTemperature = findViewById(R.id.rgTemperature)
        rbTempOff = findViewById(R.id.rbTempOff)
        rbTemp45 = findViewById(R.id.rbTemp45)
        rbTemp50 = findViewById(R.id.rbTemp50)
        tvTemperatureDesc = findViewById(R.id.tvTemperatureDesc)
        
        // 其他设置
        switchSound = findViewById(R.id.switchSound)
    }
    
    /**
     * A stored level outside 0 to 2 matches no branch, so no button in that group is checked. The
     * description text is still derived from settings.
     */
    private fun loadSettings() {
        // 加载检测灵敏度
        when (settings.confidenceLevel) {
            0 -> rbConfidenceLow.isChecked = true
            1 -> rbConfidenceMedium.isChecked = true
            2 -> rbConfidenceHigh.isChecked = true
        }
        updateConfidenceDesc()
        
        // 加载GPU加速
        switchGpu.isChecked = settings.isGpuAccelerationEnabled
        
        // 加载性能自适应
        switchPerformance.isChecked = settings.isPerformanceAdaptiveEnabled
        
        // 加载温度控制
        when (settings.temperatureControlLevel) {
            0 -> rbTempOff.isChecked = true
            1 -> rbTemp45.isChecked = true
            2 -> rbTemp50.isChecked = true
        }
        updateTemperatureDesc()
        
        // 加载声音
        switchSound.isChecked = settings.isSoundEnabled
    }
    
    /**
     * Each listener receives the activity and an index, which is the only thing that tells apart
     * the two radio groups (0 and 1) and the three switches (0, 1 and 2).
     */
    private fun setupListeners() {
        // 返回按钮
        btnBack.setOnClickListener(MultiClickListener(3, this))
        
        // 检测灵敏度
        rgConfidence.setOnCheckedChangeListener(DetectionRadioListener(this, 0))
        
        // GPU加速
        switchGpu.setOnCheckedChangeListener(DetectionToggleListener(this, 0))
        
        // 性能自适应
        switchPerformance.setOnCheckedChangeListener(DetectionToggleListener(this, 1))
        
        // 温度控制
        rgTemperature.setOnCheckedChangeListener(DetectionRadioListener(this, 1))
        
        // 声音提醒
        switchSound.setOnCheckedChangeListener(DetectionToggleListener(this, 2))
    }
    
    /**
     * The label is read from settings, not from the checked button, so the text reflects what is
     * actually stored.
     */
    private fun updateConfidenceDesc() {
        val label = settings.confidenceLabel
        tvConfidenceDesc.text = "当前：${label}灵敏度"
    }
    
    private fun updateTemperatureDesc() {
        val threshold = settings.temperatureThreshold
        
        // A threshold of zero or less means protection is off. For example, a threshold of 45
        // yields the text with ≥45°C.
        tvTemperatureDesc.text = if (threshold > 0) {
            "当前：CPU温度≥${threshold}°C时暂停检测"
        } else {
            "当前：温度保护已关闭"
        }
    }

    companion object {
        @JvmStatic
        fun onBackClicked(activity: DetectionSettingsActivity, view: View) {
            // Nothing is saved on leaving, because every handler below writes its change to
            // settings immediately.
            activity.finish()
        }

        @JvmStatic
        fun onConfidenceCheckedChanged(activity: DetectionSettingsActivity, group: RadioGroup, checkedId: Int) = with(activity) {
            val level = when (checkedId) {
                R.id.rbConfidenceLow -> 0
                R.id.rbConfidenceMedium -> 1
                R.id.rbConfidenceHigh -> 2
                else -> 1
            }
            settings.confidenceLevel = level
            updateConfidenceDesc()
        }

        @JvmStatic
        fun onGpuCheckedChanged(activity: DetectionSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            // Only the stored flag changes here; no description depends on it, so no text is
            // refreshed.
            activity.settings.setGpuAcceleration(isChecked)
        }

        @JvmStatic
        fun onPerformanceCheckedChanged(activity: DetectionSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            activity.settings.setPerformanceAdaptive(isChecked)
        }

        @JvmStatic
        fun onTemperatureCheckedChanged(activity: DetectionSettingsActivity, group: RadioGroup, checkedId: Int) = with(activity) {
            val level = when (checkedId) {
                R.id.rbTempOff -> 0
                R.id.rbTemp45 -> 1
                R.id.rbTemp50 -> 2
                else -> 0
            }
            settings.temperatureControlLevel = level
            updateTemperatureDesc()
        }

        @JvmStatic
        fun onSoundCheckedChanged(activity: DetectionSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            // Like the other switches, the new state is stored immediately, with no text to
            // refresh.
            activity.settings.setSoundEnabled(isChecked)
        }
    }
}
