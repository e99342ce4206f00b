/*
 * Shows whether the camera and notification permissions are actually granted, and sends the user
 * to this app's system settings page to change them. onCreate binds the views once and wires both
 * permission rows to the same settings intent. The status texts are filled in onResume instead, so
 * they are recomputed each time the page becomes visible, including on return from settings.
 * isGranted asks ContextCompat for the current grant, and showStatus turns that boolean into a
 * label and a colour.
 */
package com.evtefen.cord

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * 应用权限页：显示相机、通知权限的实际授权状态，点击一行前往本应用的系统设置页修改
 */
class AppPermissionsActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onBackClicked(activity: AppPermissionsActivity, view: View) {
            activity.finish()
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var itemCameraPermission: LinearLayout
    private lateinit var itemNotificationPermission: LinearLayout
    private lateinit var tvCameraStatus: TextView
    private lateinit var tvNotificationStatus: TextView
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_permissions)

        btnBack = findViewById(R.id.btnBack)
        itemCameraPermission = findViewById(R.id.itemCameraPermission)
        itemNotificationPermission = findViewById(R.id.itemNotificationPermission)
        tvCameraStatus = findViewById(R.id.tvCameraStatus)
        tvNotificationStatus = findViewById(R.id.tvNotificationStatus)
        bottomNav = findViewById(R.id.bottomNav)

        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
        btnBack.setOnClickListener(MultiClickListener(0, this))
        // Both rows open the same details page, because the app cannot change a permission for
        // itself. The user changes it there, and onResume picks up the new state.
        itemCameraPermission.setOnClickListener { openAppSettings() }
        itemNotificationPermission.setOnClickListener { openAppSettings() }
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every return, so a change made in the system settings shows at once.
        showStatus(tvCameraStatus, isGranted(Manifest.permission.CAMERA))
        // Below API 33 notifications need no runtime permission and count as granted.
        showStatus(
            tvNotificationStatus,
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || isGranted(Manifest.permission.POST_NOTIFICATIONS)
        )
    }

    private fun isGranted(permission: String): Boolean {
        // checkSelfPermission reports the current grant without prompting the user. Any result
        // other than PERMISSION_GRANTED counts as not granted, including a permission that was
        // never requested.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun showStatus(textView: TextView, granted: Boolean) {
        // Same labels and colours as PermissionsActivity.
        textView.text = if (granted) "已授权" else "未授权"
        textView.setTextColor(
            ContextCompat.getColor(this, if (granted) R.color.accent_color else android.R.color.holo_red_light)
        )
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package: URI, built from this app's own package name, selects which app's details
        // page the settings action opens.
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }
}
