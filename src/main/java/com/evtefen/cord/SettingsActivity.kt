/*
 * Runs the settings screen: it binds views, wires click handlers for back, detection settings and
 * cache clearing, and shows the cache size. The size is summed recursively over the internal and
 * external cache directories on the IO dispatcher, then formatted and shown in tvCacheSize on the
 * main thread. Clearing goes through a confirmation dialog and deletes the same trees on IO. After
 * that, the label is reset without recounting.
 */
package com.evtefen.cord

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    /**
     * Each handler receives the activity explicitly, so it can run without holding an instance
     * reference; the view argument is not used.
     */
    companion object {
        @JvmStatic
        fun onBackClick(activity: SettingsActivity, view: View) = activity.finish()

        @JvmStatic
        fun onDetectionSettingsClick(activity: SettingsActivity, view: View) {
            activity.startActivity(Intent(activity, DetectionSettingsActivity::class.java))
        }

        @JvmStatic
        fun onClearCacheClick(activity: SettingsActivity, view: View) = activity.showClearCacheDialog()
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var itemDetectionSettings: LinearLayout
    private lateinit var itemClearCache: LinearLayout
    private lateinit var tvCacheSize: TextView
    private lateinit var bottomNav: BottomNavigationView

    private fun updateCacheSize() {
        // The coroutine is tied to the activity lifecycle, so it is cancelled if the screen is
        // destroyed before the walk finishes. The text is set after withContext returns, back on
        // the main thread.
        lifecycleScope.launch {
            val size = withContext(Dispatchers.IO) {
                calculateCacheSize()
            }
            tvCacheSize.text = "当前缓存：$size"
        }
    }

    private fun calculateCacheSize(): String {
        var size = 0L
        
        // 计算内部缓存目录大小
        size += getDirSize(cacheDir)
        
        // 计算外部缓存目录大小
        // A null or missing directory adds 0, so a device without external storage still yields a
        // total. The image and http caches are folders in cacheDir, counted above.
        size += getDirSize(externalCacheDir)
        
        return formatFileSize(size)
    }

    private fun getDirSize(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0
        var size: Long = 0
        // listFiles returns null when the directory cannot be read, and then that directory adds
        // 0. Subdirectories recurse, so nested folders are counted in full.
        dir.listFiles()?.forEach {
            size += if (it.isDirectory) {
                getDirSize(it)
            } else {
                it.length()
            }
        }
        return size
    }

    private fun formatFileSize(size: Long): String {
        // Picks the largest unit the size reaches and divides by it. For example, 1536 bytes
        // passes the 1024 check and becomes 1536 / 1024.0 = 1.50KB, while 500 stays 500B.
        return when {
            size >= 1024 * 1024 * 1024 -> String.format("%.2fGB", size / (1024.0 * 1024 * 1024))
            size >= 1024 * 1024 -> String.format("%.2fMB", size / (1024.0 * 1024))
            size >= 1024 -> String.format("%.2fKB", size / 1024.0)
            else -> "${size}B"
        }
    }

    private fun clearCache(): Boolean {
        // The Boolean results of deleteDir are ignored, so true means only that no exception was
        // thrown.
        return try {
            // 清除内部缓存
            deleteDir(cacheDir)
            // 清除外部缓存
            deleteDir(externalCacheDir)
            // 清除子目录缓存
            deleteDir(File(cacheDir, "images"))
            deleteDir(File(cacheDir, "http_cache"))
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun deleteDir(dir: File?): Boolean {
        if (dir == null || !dir.exists()) return true
        // Children are removed first because a directory can only be deleted once it is empty.
        dir.listFiles()?.forEach {
            if (it.isDirectory) {
                deleteDir(it)
            } else {
                it.delete()
            }
        }
        return dir.delete()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        
        // initViews must run first, since the later calls read the lateinit fields it assigns.
        initViews()
        setupListeners()
        setupBottomNav()
        updateCacheSize()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        itemDetectionSettings = findViewById(R.id.itemDetectionSettings)
        itemClearCache = findViewById(R.id.itemClearCache)
        tvCacheSize = findViewById(R.id.tvCacheSize)
        bottomNav = findViewById(R.id.bottomNav)
    }

    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener(SettingsClickListener(this, 0))
        itemDetectionSettings.setOnClickListener(SettingsClickListener(this, 1))
        itemClearCache.setOnClickListener(SettingsClickListener(this, 2))
    }

    private fun showClearCacheDialog() {
        // This is the whole label text, prefix included, such as 当前缓存：1.50KB, embedded in the
        // question.
        val cacheSize = tvCacheSize.text.toString()
        CommonDialog.showConfirm(
            this,
            "清除缓存",
            "确定要清除 $cacheSize 的缓存数据吗？\n\n清除后需要重新加载图片和数据。",
            "确定",
            "取消",
            {
                lifecycleScope.launch {
                    val success = withContext(Dispatchers.IO) {
                        clearCache()
                    }
                    if (success) {
                        Toast.makeText(this@SettingsActivity, "缓存已清除", Toast.LENGTH_SHORT).show()
                        // The label is set directly instead of recounting the directories.
                        tvCacheSize.text = "当前缓存：0B"
                    } else {
                        Toast.makeText(this@SettingsActivity, "清除缓存失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }
}
