/*
 * Shows a short toast whose custom view comes from toast_custom, with one background drawable per
 * kind of message. The four public functions differ only in the drawable they pass to show. show
 * inflates the layout, sets that background on the container and the message on its text view, and
 * then puts the view on a toast made by makeText.
 */
package com.evtefen.cord

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * 自定义样式的 Toast：成功、错误、警告、提示各用一种背景（layout toast_custom）
 */
object ToastUtil {

    fun showSuccess(context: Context, message: String) = show(context, message, R.drawable.bg_toast_success)

    fun showError(context: Context, message: String) = show(context, message, R.drawable.bg_toast_error)

    fun showWarning(context: Context, message: String) = show(context, message, R.drawable.bg_toast_warning)

    fun showInfo(context: Context, message: String) = show(context, message, R.drawable.bg_toast)

    private fun show(context: Context, message: String, background: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.toast_custom, null)
        view.findViewById<LinearLayout>(R.id.toastContainer).setBackgroundResource(background)
        view.findViewById<TextView>(R.id.tvMessage).text = message
        // makeText keeps the message as the toast's text; the custom view replaces only its look.
        val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        toast.view = view
        toast.show()
    }
}
