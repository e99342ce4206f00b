/*
 * Shows the user centre screen: a profile card, a menu of rows that open other screens, a
 * personal-data download dialog and a logout confirmation. onCreate sends a signed-out user to
 * LoginActivity before any layout is set; otherwise it binds the views, attaches the click
 * handlers and fills the profile card. The card is rebuilt from TokenManager on each onResume, so
 * edits made on other screens show on return. A valid email from the download dialog leads to
 * submitDownloadRequest, which calls ApiClient in lifecycleScope behind a loading indicator.
 */
package com.evtefen.cord

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evtefen.cord.push.PushManager
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch

/**
 * 用户中心页面
 */
class UserCenterActivity : AppCompatActivity() {

    companion object {
        /**
         * A value starting with "http" is used as is; otherwise it is appended to the API base
         * with its "/api/v1" suffix removed, so "/uploads/a.png" becomes the host root followed by
         * "/uploads/a.png".
         */
        fun avatarUrl(avatar: String): String =
            if (avatar.startsWith("http")) avatar else "${"https://cord.example/api/v1".removeSuffix("/api/v1")}$avatar"

        @JvmStatic
        fun dismissDialog(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }

        @JvmStatic
        fun onEmailSubmit(etEmail: EditText, activity: UserCenterActivity, dialog: AlertDialog, view: View) {
            val email = etEmail.text.toString().trim()

            // 邮箱格式校验
            if (email.isEmpty()) {
                ToastUtil.showWarning(activity, "请输入邮箱地址")
                return
            }

            // Uses the platform EMAIL_ADDRESS pattern; on an empty or badly formed address the
            // dialog stays open so the user can correct it.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                ToastUtil.showWarning(activity, "请输入正确的邮箱格式")
                return
            }

            // The dialog is closed only after validation passes; submitDownloadRequest is private
            // but reachable here because the companion sits inside the class.
            dialog.dismiss()
            activity.submitDownloadRequest(email)
        }
    }

    private lateinit var bottomNav: BottomNavigationView

    /**
     * All of these lateinit views are assigned in initViews, which must run after setContentView;
     * reading one earlier throws.
     */
    private lateinit var ivAvatar: ImageView
    private lateinit var tvUserName: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvVipBadge: TextView
    private lateinit var tvEdit: TextView
    private lateinit var cardUserInfo: LinearLayout
    private lateinit var itemSecurity: LinearLayout
    private lateinit var itemVip: LinearLayout
    private lateinit var itemSettings: LinearLayout
    private lateinit var itemPermissions: LinearLayout
    private lateinit var itemAbout: LinearLayout
    private lateinit var itemHelp: LinearLayout
    private lateinit var itemFeedback: LinearLayout
    private lateinit var itemUserAgreement: LinearLayout
    private lateinit var itemPrivacy: LinearLayout
    private lateinit var itemAppPermissions: LinearLayout
    private lateinit var itemPersonalInfo: LinearLayout
    private lateinit var itemThirdParty: LinearLayout
    private lateinit var itemDownload: LinearLayout
    private lateinit var itemOpenSource: LinearLayout
    private lateinit var btnLoginOut: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 检查登录状态
        TokenManager.init(this)
        // The check comes before setContentView, and the return skips initViews and
        // updateUserInfo, so a signed-out user never gets this layout.
        if (!TokenManager.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_user_center)

        initViews()
        setupListeners()
        updateUserInfo()
    }

    override fun onResume() {
        super.onResume()
        // On first launch this runs right after the call in onCreate, so the card is filled twice;
        // on later returns it picks up changes made elsewhere.
        updateUserInfo()
    }

    private fun isLoggedIn(): Boolean {
        return TokenManager.isLoggedIn()
    }

    /**
     * 脱敏处理手机号：前3后4隐藏中间
     * @param phone 原始手机号
     * @return 脱敏后的手机号
     */
    private fun maskPhoneNumber(phone: String): String {
        // Inputs shorter than 7 characters are shown unmasked. Otherwise the first three
        // characters are kept and everything from index 7 on, so "13812345678" becomes
        // "138****5678" and a 7-character input keeps only its first three.
        if (phone.length < 7) return phone
        val prefix = phone.substring(0, 3)
        val suffix = phone.substring(7)
        return "$prefix****$suffix"
    }

    private fun initViews() {
        ivAvatar = findViewById(R.id.ivAvatar)
        tvUserName = findViewById(R.id.tvUserName)
        tvPhone = findViewById(R.id.tvPhone)
        tvVipBadge = findViewById(R.id.tvVipBadge)
        tvEdit = findViewById(R.id.tvEdit)
        cardUserInfo = findViewById(R.id.cardUserInfo)
        itemSecurity = findViewById(R.id.itemSecurity)
        itemVip = findViewById(R.id.itemVip)
        itemSettings = findViewById(R.id.itemSettings)
        itemPermissions = findViewById(R.id.itemPermissions)
        itemAbout = findViewById(R.id.itemAbout)
        itemHelp = findViewById(R.id.itemHelp)
        itemFeedback = findViewById(R.id.itemFeedback)
        itemUserAgreement = findViewById(R.id.itemUserAgreement)
        itemPrivacy = findViewById(R.id.itemPrivacy)
        itemAppPermissions = findViewById(R.id.itemAppPermissions)
        itemPersonalInfo = findViewById(R.id.itemPersonalInfo)
        itemThirdParty = findViewById(R.id.itemThirdParty)
        itemDownload = findViewById(R.id.itemDownload)
        itemOpenSource = findViewById(R.id.itemOpenSource)
        btnLoginOut = findViewById(R.id.btnLoginOut)
        bottomNav = findViewById(R.id.bottomNav)

        // Highlights the USER tab so the bottom bar matches this screen.
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

    private fun setupListeners() {
        // The edit link and the profile card share the same rule: editing when signed in,
        // otherwise the login screen.
        tvEdit.setOnClickListener {
            if (isLoggedIn()) {
                startActivity(Intent(this, EditProfileActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        cardUserInfo.setOnClickListener {
            if (isLoggedIn()) {
                startActivity(Intent(this, EditProfileActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        itemSecurity.setOnClickListener {
            startActivity(Intent(this, SecurityActivity::class.java))
        }

        itemVip.setOnClickListener {
            startActivity(Intent(this, VipActivity::class.java))
        }

        itemSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        itemPermissions.setOnClickListener {
            startActivity(Intent(this, PermissionsActivity::class.java))
        }

        itemAbout.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        itemHelp.setOnClickListener {
            startActivity(Intent(this, HelpCenterActivity::class.java))
        }

        itemFeedback.setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }

        itemUserAgreement.setOnClickListener {
            ArticleDetailActivity.start(this, "user-agreement", "用户协议")
        }

        itemPrivacy.setOnClickListener {
            ArticleDetailActivity.start(this, "privacy-policy", "隐私政策")
        }

        itemAppPermissions.setOnClickListener {
            startActivity(Intent(this, AppPermissionsActivity::class.java))
        }

        itemPersonalInfo.setOnClickListener {
            startActivity(Intent(this, PersonalInfoActivity::class.java))
        }

        itemThirdParty.setOnClickListener {
            startActivity(Intent(this, ThirdPartyActivity::class.java))
        }

        itemDownload.setOnClickListener {
            showDownloadDialog()
        }

        itemOpenSource.setOnClickListener {
            startActivity(Intent(this, OpenSourceActivity::class.java))
        }

        btnLoginOut.setOnClickListener {
            showLogoutDialog()
        }

    }

    /**
     * 显示个人数据下载弹窗
     */
    private fun showDownloadDialog() {
        // Inflated with no parent, so the AlertDialog supplies the container through setView.
        val dialogView = layoutInflater.inflate(R.layout.dialog_email_input, null)
        val etEmail = dialogView.findViewById<EditText>(R.id.etEmail)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        val btnSubmit = dialogView.findViewById<TextView>(R.id.btnSubmit)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialog.window?.apply {
            setDimAmount(0.6f)
            setGravity(Gravity.CENTER)
            // A transparent window background lets the inflated layout's own background show
            // instead of the default dialog frame; the dim makes the page behind darker.
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        // 取消按钮
        btnCancel.setOnClickListener(MultiClickListener(11, dialog))

        // 提交按钮
        btnSubmit.setOnClickListener(ConfirmDialogClickListener(etEmail, this, dialog, 1))

        // Nothing is sent until the submit listener accepts the email.
        dialog.show()
    }

    private fun showEditUserDialog() {
        // Only shows a fixed notice; it opens no editor.
        CommonDialog.showAlert(this, "编辑个人信息", "编辑功能开发中...")
    }


    private fun showHelpDialog() {
        CommonDialog.showAlert(this, "帮助与反馈",
            "如有问题请联系客服\n客服电话：400-xxx-xxxx")
    }

    private fun showLogoutDialog() {
        // The lambda runs only when the user confirms; cancelling leaves the session as it was.
        CommonDialog.showConfirm(
            this,
            "退出登录",
            "确定要退出当前账户吗？",
            "确认退出",
            "取消",
            {
                // 解绑推送 token
                PushManager.getInstance().unregisterPushToken(this@UserCenterActivity)
                // Push unregistration is called before the stored session is cleared.
                TokenManager.clear()
                Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
                val intent = Intent(this, LoginActivity::class.java)
                // CLEAR_TOP removes screens above an existing LoginActivity in the stack, and
                // finish removes this page, so Back does not return to the signed-in view.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        )
    }

    private fun updateUserInfo() {
        val isLoggedIn = TokenManager.isLoggedIn()
        val nickname = TokenManager.getNickname()
        val phone = TokenManager.getPhone()
        val avatar = TokenManager.getAvatar()

        // The card counts as signed in only with both a session and a non-empty phone; a session
        // without a phone gets the guest state in the else branch.
        if (isLoggedIn && !phone.isNullOrEmpty()) {
            // A null, empty or placeholder "未设置昵称" nickname is replaced by the generic "用户".
            val displayName = if (!nickname.isNullOrEmpty() && nickname != "未设置昵称") {
                nickname
            } else {
                "用户"
            }
            tvUserName.text = displayName

            // 脱敏处理手机号：前3后4隐藏中间
            val maskedPhone = maskPhoneNumber(phone)
            tvPhone.text = maskedPhone

            tvEdit.visibility = View.VISIBLE
            val vipLevel = TokenManager.getVipLevel()
            // Level 2 shows the annual badge, any other positive level the plain VIP badge, and
            // zero or less hides it.
            if (vipLevel > 0) {
                tvVipBadge.visibility = View.VISIBLE
                tvVipBadge.text = if (vipLevel == 2) "年VIP" else "VIP"
            } else {
                tvVipBadge.visibility = View.GONE
            }

            if (avatar.isNullOrEmpty()) {
                ivAvatar.setImageResource(R.drawable.ic_avatar)
            } else {
                val url = avatarUrl(avatar)
                // The default avatar is shown while loading and if loading fails; circleCrop trims
                // the image to a circle.
                Glide.with(this).load(url).placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar).circleCrop().into(ivAvatar)
            }
        } else {
            // Guest state: prompts to log in and hides the edit link and the VIP badge.
            tvUserName.text = "未登录"
            tvPhone.text = "点击登录账号"
            tvEdit.visibility = View.GONE
            tvVipBadge.visibility = View.GONE
            ivAvatar.setImageResource(R.drawable.ic_avatar)
        }
    }

    /**
     * 提交个人数据下载申请
     */
    private fun submitDownloadRequest(email: String) {
        val loadingManager = LoadingManager(this)

        // Runs in lifecycleScope, so the request is cancelled if the activity is destroyed while
        // it waits.
        lifecycleScope.launch {
            try {
                loadingManager.show("提交中...")
                val result = ApiClient.requestPersonalInfoDownload(email)
                // The loader is closed before the result is handled, so the dialog or toast is not
                // covered by it.
                loadingManager.dismiss()

                result.onSuccess { response ->
                    CommonDialog.showAlert(
                        this@UserCenterActivity,
                        "申请成功",
                        response.message
                    )
                }

                // An ApiException shows its own message, or "申请失败" when it has none; any other
                // failure is reported as a network error.
                result.onFailure { error ->
                    val message = when (error) {
                        is ApiException -> error.message ?: "申请失败"
                        else -> "网络错误，请稍后重试"
                    }
                    ToastUtil.showError(this@UserCenterActivity, message)
                }
            } catch (e: Exception) {
                // Handles exceptions thrown outside the Result, closing the loader on this path as
                // well so it is not left showing.
                loadingManager.dismiss()
                ToastUtil.showError(this@UserCenterActivity, "申请失败，请稍后重试")
            }
        }
    }
}
