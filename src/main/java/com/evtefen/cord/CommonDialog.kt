/*
 * Wraps an Android Dialog around an inflated layout that is configured through a mutable Builder.
 * build() hands the whole builder to the private constructor, which copies its texts and flags
 * into the views once. The confirm and cancel buttons each run the builder's optional callback and
 * then dismiss the dialog. The companion's showAlert, showConfirm and showTip are one-call presets
 * over Builder.
 */
package com.evtefen.cord

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

class CommonDialog private constructor(builder: Builder) {
    private val context: Context = builder.context
    private val dialog: Dialog = Dialog(context, R.style.CommonDialog)

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_common, null)
        dialog.setContentView(view)

        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        // An empty title hides the title view instead of leaving a blank row; showTip relies on
        // this because it never sets a title.
        if (builder.title.isNotEmpty()) {
            tvTitle.text = builder.title
            tvTitle.visibility = View.VISIBLE
        } else {
            tvTitle.visibility = View.GONE
        }

        val tvMessage = view.findViewById<TextView>(R.id.tvDialogMessage)
        tvMessage.text = builder.message

        val btnConfirm = view.findViewById<Button>(R.id.btnDialogConfirm)
        btnConfirm.text = builder.confirmText
        // The trailing 0 and 1 are passed to the listener along with the builder and this dialog,
        // for the confirm and cancel buttons respectively.
        btnConfirm.setOnClickListener(CommonDialogClickListener(builder, this, 0))

        val btnCancel = view.findViewById<Button>(R.id.btnDialogCancel)
        // With showCancel false, the cancel button is hidden and gets no listener, so cancelText
        // and onCancel go unused.
        if (builder.showCancel) {
            btnCancel.visibility = View.VISIBLE
            btnCancel.text = builder.cancelText
            btnCancel.setOnClickListener(CommonDialogClickListener(builder, this, 1))
        } else {
            btnCancel.visibility = View.GONE
        }

        // Both flags default to true; closing by back press or outside touch does not go through
        // handleCancelClick, so onCancel is not invoked then.
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside)
        dialog.setCancelable(builder.cancelable)
    }

    fun show() {
        // The guard stops repeated show() calls on one instance from showing it twice; dismiss()
        // is guarded the same way.
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    fun isShowing(): Boolean = dialog.isShowing

    /**
     * Each setter returns the builder for chaining, and every build() or show() creates a fresh
     * CommonDialog from the current values.
     */
    class Builder(val context: Context) {
        var title: String = ""
        var message: String = ""
        var confirmText: String = "确定"
        var cancelText: String = "取消"
        var showCancel: Boolean = true
        var cancelable: Boolean = true
        var canceledOnTouchOutside: Boolean = true
        var onConfirm: (() -> Unit)? = null
        var onCancel: (() -> Unit)? = null

        fun setTitle(title: String) = apply { this.title = title }
        fun setMessage(message: String) = apply { this.message = message }
        fun setConfirmText(text: String) = apply { this.confirmText = text }
        fun setCancelText(text: String) = apply { this.cancelText = text }
        fun setShowCancel(show: Boolean) = apply { this.showCancel = show }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setCanceledOnTouchOutside(cancel: Boolean) = apply { this.canceledOnTouchOutside = cancel }
        fun setOnConfirm(listener: () -> Unit) = apply { this.onConfirm = listener }
        fun setOnCancel(listener: () -> Unit) = apply { this.onCancel = listener }

        fun build(): CommonDialog = CommonDialog(this)

        fun show(): CommonDialog {
            val dialog = build()
            dialog.show()
            return dialog
        }
    }

    companion object {
        @JvmStatic
        fun handleConfirmClick(builder: Builder, dialog: CommonDialog, view: View) {
            // The callback runs before dismissal, so while it executes isShowing() is still true;
            // dismissal calls the inner Dialog directly, bypassing the guard in dismiss().
            builder.onConfirm?.invoke()
            dialog.dialog.dismiss()
        }

        @JvmStatic
        fun handleCancelClick(builder: Builder, dialog: CommonDialog, view: View) {
            builder.onCancel?.invoke()
            dialog.dialog.dismiss()
        }

        /**
         * The nullable onConfirm is wrapped in a non-null lambda, so a null callback still leaves
         * a button that just dismisses.
         */
        fun showAlert(context: Context, title: String, message: String, confirmText: String = "确定", onConfirm: (() -> Unit)? = null): CommonDialog {
            return Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setConfirmText(confirmText)
                .setShowCancel(false)
                .setOnConfirm { onConfirm?.invoke() }
                .show()
        }

        /**
         * Here onConfirm is required and passed straight through, while onCancel stays optional.
         */
        fun showConfirm(context: Context, title: String, message: String, confirmText: String = "确定", cancelText: String = "取消", onConfirm: () -> Unit, onCancel: (() -> Unit)? = null): CommonDialog {
            return Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setConfirmText(confirmText)
                .setCancelText(cancelText)
                .setShowCancel(true)
                .setOnConfirm(onConfirm)
                .setOnCancel { onCancel?.invoke() }
                .show()
        }

        fun showTip(context: Context, message: String, onConfirm: (() -> Unit)? = null): CommonDialog {
            return Builder(context)
                .setMessage(message)
                .setShowCancel(false)
                .setOnConfirm { onConfirm?.invoke() }
                .show()
        }
    }
}
