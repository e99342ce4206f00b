/*
 * Shows a screen that explains the app's permissions and sends the user to the system settings
 * page for this app. onCreate binds the views, attaches click listeners, marks the user tab in the
 * bottom navigation and fills in the status labels. Tapping a permission row opens a confirm
 * dialog built by showPermissionDialog. Confirming that dialog leads to openAppSettings.
 */
package com.evtefen.cord

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class PermissionsActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onBackClick(activity: PermissionsActivity, view: View) = activity.finish()

        @JvmStatic
        fun showCameraPermissionInfo(activity: PermissionsActivity, view: View) {
            activity.showPermissionDialog("相机权限", "用于拍摄冬虫夏草进行识别")
        }

        @JvmStatic
        fun showStoragePermissionInfo(activity: PermissionsActivity, view: View) {
            activity.showPermissionDialog("存储权限", "用于保存识别结果和缓存数据")
        }

        @JvmStatic
        fun showNetworkPermissionInfo(activity: PermissionsActivity, view: View) {
            activity.showPermissionDialog("网络权限", "用于会员验证和数据同步")
        }

        @JvmStatic
        fun showNotificationPermissionInfo(activity: PermissionsActivity, view: View) {
            activity.showPermissionDialog("通知权限", "用于接收识别完成通知和会员提醒")
        }
    }

    /**
     * These lateinit views are only assigned in initViews, and reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var btnBack: LinearLayout
    private lateinit var itemCameraPermission: LinearLayout
    private lateinit var itemStoragePermission: LinearLayout
    private lateinit var itemNetworkPermission: LinearLayout
    private lateinit var itemNotificationPermission: LinearLayout
    private lateinit var tvCameraStatus: TextView
    private lateinit var tvStorageStatus: TextView
    private lateinit var tvNetworkStatus: TextView
    private lateinit var tvNotificationStatus: TextView
    private lateinit var bottomNav: BottomNavigationView

    /**
     * initViews must run before setupListeners, setupBottomNav and updatePermissionStatus, because
     * all three read the lateinit view fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)

        initViews()
        setupListeners()
        setupBottomNav()
        updatePermissionStatus()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        itemCameraPermission = findViewById(R.id.itemCameraPermission)
        itemStoragePermission = findViewById(R.id.itemStoragePermission)
        itemNetworkPermission = findViewById(R.id.itemNetworkPermission)
        itemNotificationPermission = findViewById(R.id.itemNotificationPermission)
        tvCameraStatus = findViewById(R.id.tvCameraStatus)
        tvStorageStatus = findViewById(R.id.tvStorageStatus)
        tvNetworkStatus = findViewById(R.id.tvNetworkStatus)
        tvNotificationStatus = findViewById(R.id.tvNotificationStatus)
        bottomNav = findViewById(R.id.bottomNav)
    }

    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

    private fun setupListeners() {
        // Each clickable row gets its own listener holding this activity and a distinct index from
        // 0 to 4, in the order back, camera, storage, network, notification.
        btnBack.setOnClickListener(PermissionsClickListener(this, 0))
        itemCameraPermission.setOnClickListener(PermissionsClickListener(this, 1))
        itemStoragePermission.setOnClickListener(PermissionsClickListener(this, 2))
        itemNetworkPermission.setOnClickListener(PermissionsClickListener(this, 3))
        itemNotificationPermission.setOnClickListener(PermissionsClickListener(this, 4))
    }

    /**
     * The message is the description followed by a blank line and a note that permissions are
     * changed in system settings. Only the confirm action is wired here, and it opens the app
     * settings page.
     */
    private fun showPermissionDialog(title: String, description: String) {
        CommonDialog.showConfirm(
            context = this,
            title = title,
            message = "$description\n\n如需修改权限，请前往系统设置",
            confirmText = "前往设置",
            cancelText = "取消",
            onConfirm = {
                openAppSettings()
            }
        )
    }

    private fun openAppSettings() {
        // The "package" URI built from this app's packageName targets the details page of this app
        // rather than the general settings list.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    /**
     * The labels are set to fixed values here. Camera, storage and network show "已授权" (granted) in
     * accent_color, while notification shows "未授权" (not granted) in the platform's light red.
     */
    private fun updatePermissionStatus() {
        tvCameraStatus.text = "已授权"
        tvCameraStatus.setTextColor(ContextCompat.getColor(this, R.color.accent_color))

        tvStorageStatus.text = "已授权"
        tvStorageStatus.setTextColor(ContextCompat.getColor(this, R.color.accent_color))

        tvNetworkStatus.text = "已授权"
        tvNetworkStatus.setTextColor(ContextCompat.getColor(this, R.color.accent_color))

        tvNotificationStatus.text = "未授权"
        tvNotificationStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
    }
}
