/*
 * Lets a signed-in user replace their bound phone number. It first shows the current number
 * masked. Tapping verify disables the button, initialises FusionAuthManager and has the SDK verify
 * the new number. SDK callbacks are posted to the UI thread through runOnUiThread as small
 * runnables, and the companion's static handlers take the activity explicitly and update its
 * views. The verification token goes to ApiClient.changePhone inside lifecycleScope. Success
 * stores the phone in TokenManager and closes the screen, while the failure paths re-enable the
 * button and restore its label.
 */
package com.evtefen.cord

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ChangePhoneActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onBackClick(activity: ChangePhoneActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun onVerifyClick(activity: ChangePhoneActivity, view: View) {
            activity.startNewPhoneVerification()
        }

        @JvmStatic
        fun handleInitSuccess(activity: ChangePhoneActivity): Unit = with(activity) {
            tvVerifyStatus.text = "请验证新手机号"
            // 调用 SDK 获取新手机号
            fusionAuthManager?.startChangePhoneAuth(this)
        }

        @JvmStatic
        fun handleVerifySuccess(activity: ChangePhoneActivity, token: String, phoneNumber: String?) = with(activity) {
            tvVerifyStatus.text = "验证成功：$phoneNumber"
            Toast.makeText(this, "新手机号验证成功", Toast.LENGTH_SHORT).show()
            // 调用后端修改手机号
            changePhone(token)
        }

        @JvmStatic
        fun handleVerifyError(activity: ChangePhoneActivity, code: String, message: String) = with(activity) {
            // Re-enables the button disabled in startNewPhoneVerification so the user can retry.
            // Codes not listed below fall back to the SDK's own message.
            btnVerifyNewPhone.isEnabled = true
            btnVerifyNewPhone.text = "验证新手机号"

            // 根据错误码显示友好提示
            val friendlyMessage = when (code) {
                "600002" -> "用户取消了验证"
                "600004" -> "验证超时，请重试"
                "500002" -> "网络连接失败，请检查网络"
                "500004" -> "自动填充手机号失败，请确保：\n1. 手机已插入 SIM 卡\n2. 使用本机号码进行验证\n3. 网络连接正常"
                else -> message
            }

            tvVerifyStatus.text = "验证失败：$friendlyMessage"
            Toast.makeText(this, "验证失败：$friendlyMessage", Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun handleSwitchToSms(activity: ChangePhoneActivity) = with(activity) {
            // Only restores the button and status text; no SMS flow is started here.
            btnVerifyNewPhone.isEnabled = true
            btnVerifyNewPhone.text = "验证新手机号"
            tvVerifyStatus.text = "请使用本机号码验证"
        }

        @JvmStatic
        fun handleChangeSuccess(activity: ChangePhoneActivity, phone: String) = with(activity) {
            Toast.makeText(this, "手机号修改成功", Toast.LENGTH_SHORT).show()
            // The phone returned by the server is masked for both the status text and the
            // current-number field, although finish() below closes the screen right after.
            tvVerifyStatus.text = "修改成功：${maskPhoneNumber(phone)}"

            // 更新 UI 显示
            etCurrentPhone.setText(maskPhoneNumber(phone))

            // 恢复按钮
            btnVerifyNewPhone.isEnabled = true
            btnVerifyNewPhone.text = "验证新手机号"

            // 关闭当前页面
            finish()
        }

        /**
         * Unlike the other handlers, this one takes the error before the activity. ApiException
         * codes 1005 and 1009 get specific texts. Any other error uses its own message, or a
         * generic fallback when that message is null.
         */
        @JvmStatic
        fun handleChangeFailure(e: Throwable, activity: ChangePhoneActivity) = with(activity) {
            // 详细错误提示
            val errorMessage = when (e) {
                is ApiException -> {
                    when (e.code) {
                        1005 -> "手机号认证失败"
                        1009 -> "该手机号已被其他账号绑定"
                        else -> e.message ?: "修改失败"
                    }
                }
                else -> e.message ?: "修改失败"
            }

            Toast.makeText(this, "修改失败：$errorMessage", Toast.LENGTH_LONG).show()
            tvVerifyStatus.text = "修改失败：$errorMessage"

            // 恢复按钮
            btnVerifyNewPhone.isEnabled = true
            btnVerifyNewPhone.text = "验证新手机号"
        }

        /**
         * Reached when ApiClient.changePhone throws rather than returning a failure, and shows the
         * raw exception message.
         */
        @JvmStatic
        fun handleChangeException(activity: ChangePhoneActivity, e: Exception) = with(activity) {
            Toast.makeText(this, "修改异常：${e.message}", Toast.LENGTH_LONG).show()
            tvVerifyStatus.text = "修改异常"
            btnVerifyNewPhone.isEnabled = true
            btnVerifyNewPhone.text = "验证新手机号"
        }
    }

    private val TAG = "ChangePhoneActivity"

    private lateinit var btnBack: LinearLayout
    private lateinit var etCurrentPhone: EditText
    private lateinit var btnVerifyNewPhone: Button
    private lateinit var tvVerifyStatus: TextView
    private lateinit var bottomNav: BottomNavigationView

    /**
     * Created on the first verify tap, so it stays null if the user never taps, and onDestroy then
     * skips release.
     */
    private var fusionAuthManager: FusionAuthManager? = null
    /**
     * Set from the latest SDK success callback before the UI update is posted.
     */
    private var verifiedToken: String? = null
    private var newPhoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone)

        // Views must be bound before the listener, bottom-nav and phone-display steps touch the
        // lateinit fields; otherwise an UninitializedPropertyAccessException is thrown.
        initViews()
        setupListeners()
        setupBottomNav()
        displayCurrentPhone()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        etCurrentPhone = findViewById(R.id.etCurrentPhone)
        btnVerifyNewPhone = findViewById(R.id.btnVerifyNewPhone)
        tvVerifyStatus = findViewById(R.id.tvVerifyStatus)
        bottomNav = findViewById(R.id.bottomNav)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener(ChangePhoneClickListener(this, 0))
        btnVerifyNewPhone.setOnClickListener(ChangePhoneClickListener(this, 1))
    }

    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

    /**
     * 显示当前手机号
     */
    private fun displayCurrentPhone() {
        val phone = TokenManager.getPhone()
        etCurrentPhone.setText(maskPhoneNumber(phone))
    }

    /**
     * 手机号脱敏显示
     */
    private fun maskPhoneNumber(phone: String?): String {
        // Null becomes an empty string, and numbers shorter than 7 characters are returned
        // unmasked. From 7 characters up, the first 3 and last 4 are kept, so 13812345678 becomes
        // 138****5678.
        if (phone.isNullOrEmpty() || phone.length < 7) return phone ?: ""
        val start = phone.substring(0, 3)
        val end = phone.substring(phone.length - 4)
        return "$start****$end"
    }

    /**
     * 启动新手机号验证（一键登录 SDK 获取号码 + Token）
     */
    private fun startNewPhoneVerification() {
        // Disabling first blocks repeat taps while init runs. The error, SMS-switch, missing-token
        // and change-result paths set the button back to enabled.
        btnVerifyNewPhone.isEnabled = false
        btnVerifyNewPhone.text = "初始化中..."
        tvVerifyStatus.text = "正在初始化认证..."

        // 获取 SDK 管理器实例
        fusionAuthManager = FusionAuthManager.getInstance(this)

        // 初始化 SDK
        fusionAuthManager?.init(object : FusionAuthManager.AuthCallback {
            override fun onInitSuccess() {
                runOnUiThread(PhoneVerificationTask(this@ChangePhoneActivity, 0))
            }

            // Token and number are cached on the activity inside the callback before the UI work
            // is posted.
            override fun onSuccess(token: String, phoneNumber: String?) {
                verifiedToken = token
                newPhoneNumber = phoneNumber
                runOnUiThread(PhoneChangeTask(this@ChangePhoneActivity, token, phoneNumber, 0))
            }

            override fun onError(code: String, message: String) {
                runOnUiThread(PhoneChangeTask(this@ChangePhoneActivity, code, message, 1))
            }

            /**
             * 切换到短信验证
             */
            override fun onSwitchToSms() {
                runOnUiThread(PhoneVerificationTask(this@ChangePhoneActivity, 1))
            }
        })
    }

    /**
     * 调用后端修改手机号接口
     * @param verifyToken 一键登录 Token
     */
    private fun changePhone(verifyToken: String) {
        // Checked before any network call; with no access token the attempt ends locally and the
        // button is restored.
        val userToken = TokenManager.getAccessToken()
        if (userToken.isNullOrEmpty()) {
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
            btnVerifyNewPhone.isEnabled = true
            btnVerifyNewPhone.text = "验证新手机号"
            return
        }

        // 显示修改中状态
        tvVerifyStatus.text = "正在修改手机号..."

        // lifecycleScope cancels the request if the activity is destroyed, and its coroutine runs
        // on the main dispatcher.
        lifecycleScope.launch {
            try {
                val result = ApiClient.changePhone(verifyToken)

                // The server's phone is saved to TokenManager before the UI update is posted.
                result.onSuccess { phone ->
                    // 更新 TokenManager 中的手机号
                    TokenManager.savePhone(phone)

                    runOnUiThread(MultiTaskRunnable(2, this@ChangePhoneActivity, phone))
                }.onFailure { e ->
                    runOnUiThread(MultiTaskRunnable(3, e, this@ChangePhoneActivity))
                }
            } catch (e: Exception) {
                // Catches exceptions thrown by the call itself, as distinct from failures carried
                // in the returned result.
                runOnUiThread(MultiTaskRunnable(4, this@ChangePhoneActivity, e))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the SDK manager when the screen goes away; the safe call skips this if
        // verification was never started.
        fusionAuthManager?.release()
    }
}
