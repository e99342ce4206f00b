/*
 * Shows a launch screen that animates its logo and text into view, waits, and then goes to the
 * main screen through a privacy-consent check. onCreate binds the views and starts one animator
 * set. When the set ends, a delayed runnable built with this activity is posted to the main
 * looper, and navigateToMain asks the privacy manager whether consent was given. With consent, or
 * after the dialog's accept callback, startMainActivity initializes the consent-gated components
 * and replaces this screen; declining closes the task's activities.
 */
package com.evtefen.cord

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class SplashActivity : AppCompatActivity() {
    
    companion object {
        @JvmStatic
        fun proceedToMain(activity: SplashActivity) {
            activity.navigateToMain()
        }
    }

    private lateinit var glowEffect: View
    private lateinit var appIconCard: CardView
    private lateinit var tvAppName: TextView
    private lateinit var tvAppNameEn: TextView
    private lateinit var progressLoading: ProgressBar
    private lateinit var tvLoading: TextView
    private lateinit var tvVersion: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        // 初始化视图
        initViews()
        
        // 开始动画
        startAnimations()
    }

    /**
     * Left empty with no call to super, so back cannot leave the launch screen before navigation.
     */
    override fun onBackPressed() {
        // 开屏页禁用返回键
    }

    private fun initViews() {
        glowEffect = findViewById(R.id.glowEffect)
        // The icon's direct parent in the layout must be a CardView, or this cast throws; the
        // scale animation targets the card rather than the image.
        appIconCard = findViewById<ImageView>(R.id.ivAppIcon).parent as CardView
        tvAppName = findViewById(R.id.tvAppName)
        tvAppNameEn = findViewById(R.id.tvAppNameEn)
        progressLoading = findViewById(R.id.progressLoading)
        tvLoading = findViewById(R.id.tvLoading)
        tvVersion = findViewById(R.id.tvVersion)
        
        // 设置版本号
        tvVersion.text = "Version 1.0"
    }
    
    /**
     * 导航到主界面
     */
    fun navigateToMain() {
        // The delayed post outlives a rotation or a finish; only a live instance navigates.
        if (isFinishing || isDestroyed) return
        // 检查隐私政策
        val privacyManager = PrivacyPolicyManager.getInstance(this)
        // Declining calls finishAffinity, which finishes this activity and those below it in the
        // same task.
        if (!privacyManager.isPrivacyAgreed()) {
            // 如果尚未同意，显示弹窗
            privacyManager.showPrivacyDialog(
                this,
                { startMainActivity() },
                { finishAffinity() }
            )
        } else {
            // 已同意，直接启动
            startMainActivity()
        }
    }

    /**
     * 启动动画
     */
    private fun startAnimations() {
        // Logo缩放动画
        val logoScaleX = ObjectAnimator.ofFloat(appIconCard, "scaleX", 0.5f, 1.0f)
        val logoScaleY = ObjectAnimator.ofFloat(appIconCard, "scaleY", 0.5f, 1.0f)
        logoScaleX.duration = 800
        logoScaleY.duration = 800
        logoScaleX.interpolator = DecelerateInterpolator()
        logoScaleY.interpolator = DecelerateInterpolator()
        
        // 光晕淡入动画
        val glowAlpha = ObjectAnimator.ofFloat(glowEffect, "alpha", 0f, 1f)
        glowAlpha.duration = 600
        glowAlpha.startDelay = 200
        
        // 应用名称动画
        val nameAlpha = ObjectAnimator.ofFloat(tvAppName, "alpha", 0f, 1f)
        val nameTranslate = ObjectAnimator.ofFloat(tvAppName, "translationY", 30f, 0f)
        nameAlpha.duration = 600
        nameTranslate.duration = 600
        nameAlpha.startDelay = 600
        nameTranslate.startDelay = 600
        
        // 英文名称动画
        val nameEnAlpha = ObjectAnimator.ofFloat(tvAppNameEn, "alpha", 0f, 1f)
        val nameEnTranslate = ObjectAnimator.ofFloat(tvAppNameEn, "translationY", 20f, 0f)
        nameEnAlpha.duration = 500
        nameEnTranslate.duration = 500
        nameEnAlpha.startDelay = 800
        nameEnTranslate.startDelay = 800
        
        // 加载指示器动画
        val progressAlpha = ObjectAnimator.ofFloat(progressLoading, "alpha", 0f, 1f)
        val tvLoadingAlpha = ObjectAnimator.ofFloat(tvLoading, "alpha", 0f, 1f)
        progressAlpha.duration = 400
        tvLoadingAlpha.duration = 400
        progressAlpha.startDelay = 1000
        tvLoadingAlpha.startDelay = 1000
        
        // 版本号动画
        val versionAlpha = ObjectAnimator.ofFloat(tvVersion, "alpha", 0f, 1f)
        versionAlpha.duration = 400
        versionAlpha.startDelay = 1200
        
        // 组合所有动画
        val animatorSet = AnimatorSet()
        // All start together, and each start delay is an offset from the set's start: logo and
        // glow end at 800 ms, tvAppName at 1200, tvAppNameEn at 1300, the loading row at 1400 and
        // the version at 1600, so the whole set ends at 1600 ms.
        animatorSet.playTogether(
            logoScaleX, logoScaleY,
            glowAlpha,
            nameAlpha, nameTranslate,
            nameEnAlpha, nameEnTranslate,
            progressAlpha, tvLoadingAlpha,
            versionAlpha
        )
        
        animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
            // Runs when the whole set ends, about 1600 ms in, so navigation starts about 3100 ms
            // after launch; cancelling the set would also reach this callback.
            override fun onAnimationEnd(animation: android.animation.Animator) {
                // 延迟1.5秒后跳转到主界面
                Handler(Looper.getMainLooper()).postDelayed(ContextTaskRunnable(this@SplashActivity, 3), 1500)
            }
        })
        
        animatorSet.start()
    }
    
    /**
     * 启动主界面
     */
    private fun startMainActivity() {
        // Both consent paths reach this point, so components that need consent are initialized
        // before the main activity starts.
        CordApplication.instance.initPrivacyRequiredComponents()
        val intent = Intent(this, MainNewActivity::class.java)
        startActivity(intent)
        // Finishing takes the splash off the back stack; the transition override must come after
        // startActivity or finish to take effect.
        finish()
        // 使用淡入淡出转场动画
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
