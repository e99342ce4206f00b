/*
 * Wraps one non-cancellable Dialog inflated from dialog_loading, and the private constructor
 * leaves create as the only way to build it. show replaces the message every time but opens the
 * window only if it is closed, and dismiss closes it only if it is open. Calling either one twice
 * in a row therefore does nothing extra.
 */
package com.evtefen.cord

import android.app.Dialog
import android.content.Context
import android.widget.TextView

/**
 * 加载中对话框（layout dialog_loading），不可取消，只能由调用方关闭
 */
class LoadingDialog private constructor(context: Context) {

    private val dialog = Dialog(context, R.style.CommonDialog)
    private val tvLoading: TextView

    init {
        dialog.setContentView(R.layout.dialog_loading)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The layout draws its own rounded background (bg_loading_dialog).
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        tvLoading = dialog.findViewById(R.id.tvLoading)
    }

    fun show(message: String) {
        tvLoading.text = message
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    companion object {
        fun create(context: Context): LoadingDialog = LoadingDialog(context)
    }
}
