/*
 * Keeps the user's privacy consent in app-private SharedPreferences and shows a consent dialog
 * that cannot be cancelled while consent is missing. One shared instance, built from the
 * application context, reads and writes two boolean flags. checkAndShowPrivacyPolicy runs its
 * callback at once if consent is stored; otherwise it opens the dialog. In the dialog, Agree
 * stores consent, closes the dialog, marks the first launch done and then runs the callback, while
 * tappable spans in the text open article pages.
 */
package com.evtefen.cord

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

/**
 * 隐私政策管理类
 * 用于管理隐私政策相关功能
 */
class PrivacyPolicyManager private constructor(context: Context) {

    /**
     * getInstance passes the application context here, so the stored preferences hold no Activity.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    
    /**
     * 是否第一次启动应用
     */
    fun isFirstLaunch(): Boolean {
        // A missing key counts as a first launch, and only setFirstLaunchCompleted flips it to
        // false.
        return prefs.getBoolean(KEY_FIRST_LAUNCH, true)
    }
    
    /**
     * 是否已同意隐私政策
     */
    fun isPrivacyAgreed(): Boolean {
        // A missing key means not agreed, so a fresh install always reaches the dialog through
        // checkAndShowPrivacyPolicy.
        return prefs.getBoolean(KEY_PRIVACY_AGREED, false)
    }
    
    /**
     * 设置为已启动过应用
     */
    fun setFirstLaunchCompleted() {
        // apply() writes to disk in the background, but the in-memory value is updated at once, so
        // a later getBoolean already sees false.
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply()
    }
    
    /**
     * 设置隐私政策同意状态
     */
    fun setPrivacyAgreed(agreed: Boolean) {
        prefs.edit().putBoolean(KEY_PRIVACY_AGREED, agreed).apply()
    }
    
    /**
     * 检查并显示隐私政策（如果需要）
     * @param context 上下文
     * @param onComplete 同意后或已同意时的回调
     */
    fun checkAndShowPrivacyPolicy(context: Context, onComplete: () -> Unit) {
        // Only the consent flag decides here, and the first-launch flag is never read.
        if (!isPrivacyAgreed()) {
            // The decline callback is an empty lambda rather than null, so nothing of this
            // method's own runs on decline.
            showPrivacyDialog(context, {
                setFirstLaunchCompleted()
                onComplete()
            }, {})
        } else {
            onComplete()
        }
    }
    
    /**
     * 显示隐私政策对话框
     * @param context 上下文
     * @param onAgreed 同意后的回调
     * @param onDeclined 不同意后的回调
     */
    fun showPrivacyDialog(
        context: Context,
        onAgreed: () -> Unit,
        onDeclined: (() -> Unit)? = null
    ) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_privacy_policy, null)
        
        val tvContent = dialogView.findViewById<TextView>(R.id.tvContent)
        val cbAgreement = dialogView.findViewById<CheckBox>(R.id.cbAgreement)
        val btnAgree = dialogView.findViewById<Button>(R.id.btnAgree)
        val btnDisagree = dialogView.findViewById<Button>(R.id.btnDisagree)
        
        // 设置带链接的文本
        val text = "感谢您使用Norbu！我们非常重视您的个人信息和隐私保护。\n\n" +
                "为了更好地保障您的个人权益，在您使用我们的产品前，请您务必审慎阅读《用户协议》和《隐私政策》内的所有条款，尤其是:\n\n" +
                "1. 我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款;\n" +
                "2. 约定我们的限制责任、免责条款;\n" +
                "3. 其他以颜色或加粗进行标识的重要条款。\n\n" +
                "您点击\"同意\"即表示您已阅读并同意上述协议。"
        
        val spannableString = SpannableString(text)
        
        // 设置"用户协议"链接的点击事件
        val userAgreementStart = text.indexOf("《用户协议》")
        // indexOf gives -1 when the marker is absent, and then no span is set; otherwise the span
        // covers the whole marker, e.g. start 40 with a 6-character marker covers 40 up to 46
        // exclusive.
        if (userAgreementStart != -1) {
            val userAgreementEnd = userAgreementStart + "《用户协议》".length
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // 打开用户协议页面
                    ArticleDetailActivity.start(context, "user-agreement", "用户协议")
                }
            }, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        
        // 设置"隐私政策"链接的点击事件
        val privacyPolicyStart = text.indexOf("《隐私政策》")
        if (privacyPolicyStart != -1) {
            val privacyPolicyEnd = privacyPolicyStart + "《隐私政策》".length
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // 打开隐私政策页面
                    ArticleDetailActivity.start(context, "privacy-policy", "隐私政策")
                }
            }, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        
        tvContent.text = spannableString
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        
        // Being non-cancelable, neither back nor an outside tap closes the dialog, leaving only
        // the two buttons.
        val dialog = AlertDialog.Builder(context, R.style.PrivacyDialogStyle)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        btnAgree.setOnClickListener {
            // With the box unticked the checkbox shakes and the handler returns without storing
            // consent or closing the dialog.
            if (!cbAgreement.isChecked) {
                // 如果未勾选同意复选框，显示提示动画
                val shakeAnimation = AnimationUtils.loadAnimation(
                    context, R.anim.shake
                )
                cbAgreement.startAnimation(shakeAnimation)
                return@setOnClickListener
            }
            
            // Consent is stored before the callback runs, so any code in onAgreed already sees
            // isPrivacyAgreed() as true.
            setPrivacyAgreed(true)
            dialog.dismiss()
            onAgreed()
        }
        
        btnDisagree.setOnClickListener(ConfirmDialogClickListener(dialog, onDeclined, context, 0))
        
        dialog.show()
    }

    companion object {
        private const val PREF_NAME = "privacy_prefs"
        private const val KEY_FIRST_LAUNCH = "first_launch"
        private const val KEY_PRIVACY_AGREED = "privacy_agreed"

        @Volatile
        private var instance: PrivacyPolicyManager? = null

        fun getInstance(context: Context): PrivacyPolicyManager {
            // The volatile field plus the second null check under the lock stop two threads from
            // each building an instance; the context passed to any later call is ignored.
            return instance ?: synchronized(this) {
                instance ?: PrivacyPolicyManager(context.applicationContext).also { instance = it }
            }
        }

        @JvmStatic
        fun onDeclineClicked(dialog: AlertDialog, onDeclined: (() -> Unit)?, context: Context, view: View) {
            dialog.dismiss()
            // invoke() returns Unit, which is non-null, so the run block executes only when
            // onDeclined is null.
            onDeclined?.invoke() ?: run {
                // After the toast, a ContextTaskRunnable is posted to the main looper to run 1500
                // ms later.
                Toast.makeText(context, "您需要同意隐私政策才能继续使用", Toast.LENGTH_LONG).show()
                // 延迟后退出应用
                Handler(Looper.getMainLooper()).postDelayed(ContextTaskRunnable(context, 2), 1500)
            }
        }

        @JvmStatic
        fun exitApp(context: Context) {
            // Only an Activity context can finish its task affinity; any other context leaves this
            // call doing nothing.
            if (context is Activity) {
                context.finishAffinity()
            }
        }
    }
}
