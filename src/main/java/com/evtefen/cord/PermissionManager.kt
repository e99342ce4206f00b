/*
 * Decides which runtime permissions the app still needs and asks the user for them; on Android 13
 * and later the list holds only POST_NOTIFICATIONS, and on older releases it is empty. Callers can
 * test needRequestPermissions or checkPermissionsGranted, show the custom dialog, and hand an
 * ActivityResultLauncher to requestPermissions. The dialog's buttons get
 * PermissionDialogClickListener objects carrying the dialog, a callback and code 0 or 1, while
 * onConfirmClick and onCancelClick dismiss the dialog and then run the callback.
 */
package com.evtefen.cord

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

/**
 * 权限管理类 - 单例模式
 * 功能：检测和管理应用所需的权限
 * 设计模式：单例模式（Singleton）
 */
object PermissionManager {
    
    /**
     * 需要检测的权限列表
     * - Android 13+ (API 33+): POST_NOTIFICATIONS (通知权限)
     */
    private val REQUIRED_PERMISSIONS: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // An empty list makes requestPermissions launch nothing, so on older releases the
        // launcher's result callback never fires.
        emptyArray()
    }
    
    /**
     * 检查是否需要请求权限
     * @param context 上下文
     * @return true-需要请求权限, false-权限已授予
     */
    fun needRequestPermissions(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false
        }
        
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) 
                != PackageManager.PERMISSION_GRANTED) {
                // Returns at the first missing permission: with notifications denied on Android 13
                // the answer is true.
                return true
            }
        }
        return false
    }
    
    /**
     * 请求权限
     * @param launcher 权限请求启动器
     */
    fun requestPermissions(launcher: ActivityResultLauncher<Array<String>>) {
        if (REQUIRED_PERMISSIONS.isNotEmpty()) {
            launcher.launch(REQUIRED_PERMISSIONS)
        }
    }
    
    /**
     * 检查权限是否全部授予
     * @param context 上下文
     * @return true-全部授予, false-有权限未授予
     */
    fun checkPermissionsGranted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        
        // all() is true for an empty array, so this method returns the opposite of
        // needRequestPermissions.
        return REQUIRED_PERMISSIONS.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    /**
     * 显示权限申请对话框
     * @param context 上下文
     * @param onConfirm 确认回调
     * @param onCancel 取消回调
     */
    fun showPermissionDialog(
        context: Context,
        onConfirm: () -> Unit,
        onCancel: (() -> Unit)? = null
    ) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_permission, null)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tvConfirm)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        // The window may be null before the dialog is shown, hence the safe call. The transparent
        // background lets the layout draw its own shape, and a dim of 0.6 darkens the screen
        // behind it.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.6f)
        }
        
        // Because the dialog is not cancelable, these two buttons are the only way to close it.
        tvConfirm.setOnClickListener(PermissionDialogClickListener(dialog, onConfirm, 0))
        
        tvCancel.setOnClickListener(PermissionDialogClickListener(dialog, onCancel, 1))
        
        dialog.show()
    }

    @JvmStatic
    fun onConfirmClick(dialog: AlertDialog, onConfirm: () -> Unit, view: View) {
        // Dismissing first means the dialog is already gone when the callback runs, for example
        // when the callback goes on to start the permission request.
        dialog.dismiss()
        onConfirm()
    }

    @JvmStatic
    fun onCancelClick(dialog: AlertDialog, onCancel: (() -> Unit)?, view: View) {
        dialog.dismiss()
        onCancel?.invoke()
    }
}
