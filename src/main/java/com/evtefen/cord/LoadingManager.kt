package com.evtefen.cord

import android.app.Activity

/**
 * 页面级加载框管理：首次 show 时创建对话框，之后复用；页面销毁时 release
 */
class LoadingManager(private val activity: Activity) {

    private var loadingDialog: LoadingDialog? = null

    fun show(message: String) {
        // A finishing or destroyed activity can no longer host a window.
        if (activity.isFinishing || activity.isDestroyed) return
        val dialog = loadingDialog ?: LoadingDialog.create(activity).also { loadingDialog = it }
        dialog.show(message)
    }

    fun dismiss() {
        loadingDialog?.dismiss()
    }

    fun release() {
        dismiss()
        loadingDialog = null
    }
}
