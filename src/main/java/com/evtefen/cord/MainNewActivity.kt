/*
 * Home screen that shows who is signed in and their VIP or trial state, and sends six taps to
 * other pages. onCreate binds the views and initialises TokenManager before anything reads it. It
 * gives each tap target its own MainNewClickListener with a distinct index. It may also ask for
 * permissions through a dialog and the launcher, or schedule an update check after a delay.
 * onResume redraws the header from TokenManager every time. The companion's static functions
 * receive the activity as a parameter: open starts a page, onPermissionResult reports a denial,
 * and runDelayedUpdateCheck runs the check.
 */
package com.evtefen.cord

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

/**
 * 首页：用户状态头部、消息/设置入口、开始检测、开通会员、帮助中心
 */
class MainNewActivity : AppCompatActivity() {

    companion object {
        private const val UPDATE_CHECK_DELAY_MS = 2000L

        // The user's feedback replies are the app's messages.
        @JvmStatic
        fun onMessageClick(activity: MainNewActivity, view: View) = open(activity, FeedbackListActivity::class.java)

        @JvmStatic
        fun onSettingsClick(activity: MainNewActivity, view: View) = open(activity, SettingsActivity::class.java)

        // UserCenterActivity sends a signed-out user on to LoginActivity.
        @JvmStatic
        fun onUserInfoClick(activity: MainNewActivity, view: View) = open(activity, UserCenterActivity::class.java)

        // MainActivity checks sign-in and VIP/trial itself.
        @JvmStatic
        fun onStartDetectClick(activity: MainNewActivity, view: View) = open(activity, MainActivity::class.java)

        @JvmStatic
        fun onVipClick(activity: MainNewActivity, view: View) = open(activity, VipActivity::class.java)

        @JvmStatic
        fun onHelpClick(activity: MainNewActivity, view: View) = open(activity, HelpCenterActivity::class.java)

        private fun open(activity: MainNewActivity, target: Class<*>) {
            activity.startActivity(Intent(activity, target))
        }

        @JvmStatic
        fun onPermissionResult(activity: MainNewActivity, result: Map<String, Boolean>) {
            // One denied permission is enough to show the notice; an empty result map shows
            // nothing.
            if (result.values.any { !it }) {
                ToastUtil.showInfo(activity, "通知权限未开启，将无法接收推送消息")
            }
        }

        @JvmStatic
        fun runDelayedUpdateCheck(activity: MainNewActivity) {
            // The check runs UPDATE_CHECK_DELAY_MS after onCreate, so it is skipped if the page is
            // already finishing by then.
            if (!activity.isFinishing) {
                VersionUpdateManager.checkUpdate(activity, false)
            }
        }
    }

    private lateinit var ivUserAvatar: ImageView
    private lateinit var tvUserStatus: TextView
    private lateinit var bottomNav: BottomNavigationView

    // Registered at construction, as an activity result launcher must be before the activity
    // starts.
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        @Suppress("UNCHECKED_CAST") (CameraResultCallback(this) as ActivityResultCallback<Map<String, Boolean>>)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_new)

        // Must run before the permission check, the update check and updateUserHeader in onResume,
        // because TokenManager getters return empty values until it has its preferences.
        TokenManager.init(this)

        ivUserAvatar = findViewById(R.id.ivUserAvatar)
        tvUserStatus = findViewById(R.id.tvUserStatus)
        bottomNav = findViewById(R.id.bottomNav)
        bottomNav.setSelectedTab(BottomNavigationView.Tab.HOME)

        findViewById<ImageView>(R.id.ivBell).setOnClickListener(MainNewClickListener(this, 0))
        findViewById<ImageView>(R.id.ivSettings).setOnClickListener(MainNewClickListener(this, 1))
        findViewById<LinearLayout>(R.id.headerCard).setOnClickListener(MainNewClickListener(this, 2))
        findViewById<LinearLayout>(R.id.cardStartDetect).setOnClickListener(MainNewClickListener(this, 3))
        findViewById<LinearLayout>(R.id.cardVip).setOnClickListener(MainNewClickListener(this, 4))
        findViewById<LinearLayout>(R.id.cardHelp).setOnClickListener(MainNewClickListener(this, 5))

        // The app's own dialog asks first. The system request is made only if the user confirms,
        // and its result goes to the launcher registered above.
        if (PermissionManager.needRequestPermissions(this)) {
            PermissionManager.showPermissionDialog(this, onConfirm = {
                PermissionManager.requestPermissions(permissionLauncher)
            })
        }

        if (VersionUpdateManager.shouldAutoCheck(this)) {
            Handler(Looper.getMainLooper()).postDelayed(ContextTaskRunnable(this, 1), UPDATE_CHECK_DELAY_MS)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every return, so a sign-in, sign-out, profile edit or VIP purchase shows.
        updateUserHeader()
    }

    private fun updateUserHeader() {
        if (!TokenManager.isLoggedIn()) {
            tvUserStatus.text = "未登录，点击登录"
            ivUserAvatar.setImageResource(R.drawable.ic_avatar)
            return
        }

        val nickname = TokenManager.getNickname()
        // A null or empty nickname and the placeholder 未设置昵称 both fall back to 用户. For example, no
        // nickname and a 3-day trial show "用户 · 免费试用剩余 3 天".
        val displayName = if (!nickname.isNullOrEmpty() && nickname != "未设置昵称") nickname else "用户"
        // The when has no else yet is used as a value, so it must cover every status, and adding a
        // status requires a new label here.
        val vipState = when (val status = TokenManager.getDetectionPermissionStatus()) {
            is DetectionPermissionStatus.VIP -> "VIP会员"
            is DetectionPermissionStatus.FREE_TRIAL -> "免费试用剩余 ${status.remainingDays} 天"
            is DetectionPermissionStatus.NO_PERMISSION -> "普通用户"
        }
        tvUserStatus.text = "$displayName · $vipState"

        val avatar = TokenManager.getAvatar()
        if (avatar.isNullOrEmpty()) {
            ivUserAvatar.setImageResource(R.drawable.ic_avatar)
        } else {
            // UserCenterActivity.avatarUrl turns the stored avatar value into a loadable URL. The
            // default icon shows while loading and on failure, and the image is cropped to a
            // circle.
            Glide.with(this).load(UserCenterActivity.avatarUrl(avatar)).placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar).circleCrop().into(ivUserAvatar)
        }
    }
}
