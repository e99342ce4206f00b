/*
 * Drives a login screen with three routes: a one-key login through FusionAuthManager, a phone
 * number plus SMS code, and an account with password, with the last two handed to task objects
 * launched in lifecycleScope. onCreate must run TokenManager.init first, then initViews and
 * initFusionAuth before setupListeners, because the click handlers read the lateinit views and
 * fusionAuthManager. verifyTokenAndLogin takes a token and posts it to the backend on a worker
 * thread. On the UI thread it then stores tokens, user info and a provisional VIP status, and
 * chains fetchVipStatusAndCheckDeactivation into the deactivation check.
 */
package com.evtefen.cord

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LoginActivity"
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var btnGetVerifyCode: TextView
    private lateinit var btnLogin: TextView
    private lateinit var tvUserAgreement: TextView
    private lateinit var tvPrivacyPolicy: TextView
    private lateinit var cbAgreement: CheckBox

    private lateinit var btnOneKeyLogin: TextView
    private lateinit var btnOtherPhoneLogin: TextView

    private lateinit var layoutSmsLogin: LinearLayout
    private lateinit var layoutAccountLogin: LinearLayout
    private lateinit var layoutAgreement: LinearLayout

    private lateinit var etPhone: EditText
    private lateinit var etVerifyCode: EditText

    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnAccountLogin: TextView

    /**
     * Null until the first successful code send; startCountDown replaces it on each send, and
     * onDestroy cancels whatever it holds.
     */
    private var countDownTimer: CountDownTimer? = null

    private lateinit var fusionAuthManager: FusionAuthManager
    /**
     * Public, unlike the view fields, and created in onCreate before the views or listeners exist.
     */
    lateinit var loadingManager: LoadingManager

    // SDK初始化完成标志
    var isSdkInitialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Runs first so TokenManager is ready before any login path can save tokens or read the
        // device id.
        TokenManager.init(this)
        loadingManager = LoadingManager(this)
        // Views are bound before setupListeners, since every listener lambda reads these lateinit
        // fields.
        initViews()
        initFusionAuth()
        setupListeners()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        btnGetVerifyCode = findViewById(R.id.btnGetVerifyCode)
        btnLogin = findViewById(R.id.btnLogin)
        tvUserAgreement = findViewById(R.id.tvUserAgreement)
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy)
        cbAgreement = findViewById(R.id.cbAgreement)

        btnOneKeyLogin = findViewById(R.id.btnOneKeyLogin)
        btnOtherPhoneLogin = findViewById(R.id.btnOtherPhoneLogin)

        layoutSmsLogin = findViewById(R.id.layoutSmsLogin)
        layoutAccountLogin = findViewById(R.id.layoutAccountLogin)
        layoutAgreement = findViewById(R.id.layoutAgreement)

        etPhone = findViewById(R.id.etPhone)
        etVerifyCode = findViewById(R.id.etVerifyCode)

        etAccount = findViewById(R.id.etAccount)
        etPassword = findViewById(R.id.etPassword)
        btnAccountLogin = findViewById(R.id.btnAccountLogin)
    }

    private fun initFusionAuth() {
        fusionAuthManager = FusionAuthManager.getInstance(this)
        // The callback is given this activity; this class itself only ever clears isSdkInitialized
        // and never sets it to true.
        fusionAuthManager.init(InitFusionAuthCallback(this))
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { handleBackClick(it) }

        btnOneKeyLogin.setOnClickListener { handleOneKeyLoginClick(it) }

        btnOtherPhoneLogin.setOnClickListener { handleLoginModeToggleClick(it) }

        btnAccountLogin.setOnClickListener { handleAccountLoginClick(it) }

        tvUserAgreement.setOnClickListener { handleUserAgreementClick(it) }
        tvPrivacyPolicy.setOnClickListener { handlePrivacyPolicyClick(it) }

        btnGetVerifyCode.setOnClickListener { handleSendVerifyCodeClick(it) }
        btnLogin.setOnClickListener { handleSmsLoginClick(it) }
    }

    private fun handleBackClick(view: View) {
        finish()
    }

    private fun handleOneKeyLoginClick(view: View) {
        // A failed or finished attempt leaves the SDK uninitialised: the tap inits it again, and the
        // login starts once that succeeds.
        if (isSdkInitialized && !fusionAuthManager.isInitialized) {
            isSdkInitialized = false
            fusionAuthManager.init(InitFusionAuthCallback(this, true))
            return
        }
        // SDK未初始化时提示用户等待
        if (!isSdkInitialized) {
            Toast.makeText(
                this, "登录服务初始化中，请稍候...",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Both flags agree the SDK is ready here, so the login starts right away.
        fusionAuthManager.startOneKeyLogin(this)
    }

    private fun handleAccountLoginClick(view: View) {
        // The agreement check comes before field validation, so an unticked box shakes the row
        // even when both fields are empty.
        if (!cbAgreement.isChecked) {
            shakeAgreementCheckbox()
            return
        }

        val account = etAccount.text.toString().trim()
        // Both values are trimmed, so spaces at either end of a password never reach the login
        // task.
        val password = etPassword.text.toString().trim()

        if (account.isEmpty()) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show()
            return
        }

        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return
        }

        loginWithAccountAndPassword(account, password)
    }

    private fun handleUserAgreementClick(view: View) {
        ArticleDetailActivity.start(this, "user-agreement", "用户协议")
    }

    private fun handleLoginModeToggleClick(view: View) {
        // Collapsing hides the account and agreement rows and shows layoutSmsLogin again.
        // Expanding hides it.
        if (layoutAccountLogin.visibility == View.VISIBLE) {
            layoutSmsLogin.visibility = View.VISIBLE
            layoutAccountLogin.visibility = View.GONE
            layoutAgreement.visibility = View.GONE
            btnOtherPhoneLogin.text = "账户密码登录"
        } else {
            layoutSmsLogin.visibility = View.GONE
            layoutAccountLogin.visibility = View.VISIBLE
            layoutAgreement.visibility = View.VISIBLE
            btnOtherPhoneLogin.text = "收起"
        }
    }

    private fun handleSendVerifyCodeClick(view: View) {
        val phone = etPhone.text.toString().trim()

        // Only the length is checked: a 10-character entry is rejected, while any 11 characters
        // pass, digits or not.
        if (phone.isEmpty() || phone.length != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }

        sendVerifyCode(phone)
    }

    private fun handleSmsLoginClick(view: View) {
        val phone = etPhone.text.toString().trim()
        val code = etVerifyCode.text.toString().trim()

        if (phone.isEmpty() || phone.length != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }

        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }

        loginWithVerifyCode(phone, code)
    }

    private fun handlePrivacyPolicyClick(view: View) {
        ArticleDetailActivity.start(this, "privacy-policy", "隐私政策")
    }

    private fun sendVerifyCode(phone: String) {
        // The request runs on Dispatchers.IO while the toasts and countdown stay on the main
        // thread; the coroutine is cancelled with the activity's lifecycle.
        lifecycleScope.launch {
            try {
                val apiResult = withContext(Dispatchers.IO) {
                    ApiClient.sendSmsCode(phone)
                }

                // Failures arrive two ways: a failed Result shows its message, or the fallback
                // text when the message is null, and a thrown exception lands in the catch below.
                apiResult.onSuccess {
                    Toast.makeText(this@LoginActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                    startCountDown()
                }.onFailure { error ->
                    Toast.makeText(
                        this@LoginActivity,
                        "发送失败：${error.message ?: "发送失败"}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this@LoginActivity,
                    "发送异常：${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun loginWithVerifyCode(phone: String, code: String) {
        lifecycleScope.launch {
            // Validation has already been done by handleSmsLoginClick; the task receives the
            // activity and the trimmed values.
            LoginWithVerifyCodeTask(this@LoginActivity, phone, code).login()
        }
    }

    private fun loginWithAccountAndPassword(account: String, password: String) {
        lifecycleScope.launch {
            LoginWithAccountAndPasswordTask(this@LoginActivity, account, password).login()
        }
    }

    private fun handleSmsLogin() {
        val phone = etPhone.text.toString().trim()
        val code = etVerifyCode.text.toString().trim()

        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }

        if (phone.length != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }

        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }

        if (code.length != 6) {
            Toast.makeText(this, "请输入6位验证码", Toast.LENGTH_SHORT).show()
            return
        }

        saveLoginState()

        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun shakeAgreementCheckbox() {
        val shake = ObjectAnimator.ofFloat(
            layoutAgreement, "translationX",
            0f, -15f, 15f, -15f, 15f, -10f, 10f, -5f, 5f, 0f
        )
        // The ten offsets, in pixels, are spread over 400 ms and end at 0, so the row settles back
        // in place.
        shake.duration = 400
        shake.start()
        Toast.makeText(this, "请先同意用户协议和隐私政策", Toast.LENGTH_SHORT).show()
    }

    private fun startCountDown() {
        btnGetVerifyCode.isEnabled = false
        // 60 s in total with one tick a second; seconds come from integer division, so 42,700 ms
        // left shows "42s". The button stays disabled until onFinish restores its label.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                btnGetVerifyCode.text = "${seconds}s"
            }

            override fun onFinish() {
                btnGetVerifyCode.isEnabled = true
                btnGetVerifyCode.text = "获取验证码"
            }
        }.start()
    }

    private fun saveLoginState() {
        val sharedPref = getSharedPreferences("user_prefs", MODE_PRIVATE)
        sharedPref.edit().apply {
            putBoolean("is_logged_in", true)
            apply()
        }
    }

    /**
     * Token验证与登录请求
     */
    fun verifyTokenAndLogin(token: String, phoneNumber: String?) {
        // Delegates to verifyTokenWithBackend, which does the request and all of the follow-up
        // work.
        verifyTokenWithBackend(token)
    }

    private fun verifyTokenWithBackend(token: String) {
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        // deviceId and deviceInfo are read here on the calling thread, before the worker starts.
        val deviceId = TokenManager.getDeviceId(this)
        val deviceInfo = TokenManager.getDeviceInfo()

        // 在后台线程发送网络请求
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(Runnable {
            try {
                val client = OkHttpClient()
                val gson = Gson()

                // 构造请求参数
                val json = JSONObject()
                json.put("token", token)
                json.put("login_type", 1)
                json.put("device_id", deviceId)
                json.put("device_name", deviceInfo)
                json.put("device_type", "android")

                // The JSON body carries token, login_type 1, device_id, device_name and
                // device_type "android".
                val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())

                val request = Request.Builder()
                    .url("https://auth-server.example/api/v1/auth/verify")
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .build()

                val response = client.newCall(request).execute()

                // The body is read whatever the HTTP status, so an error status with a JSON body
                // is judged by its code field like any other response.
                val responseBody = response.body?.string()

                // Parsing and every outcome move to the UI thread, where the toasts are shown and
                // the follow-up coroutines are launched.
                runOnUiThread(Runnable {
                    try {
                        if (responseBody != null) {
                            val jsonObject = gson.fromJson(
                                responseBody,
                                JsonObject::class.java
                            )
                            // A missing code becomes -1 and so counts as failure; only code 200
                            // with a non-null data value succeeds, so code 200 with null data
                            // still shows the message toast.
                            val code = jsonObject.get("code")?.asInt ?: -1
                            val message =
                                jsonObject.get("message")?.asString ?: "未知错误"
                            val dataObj = jsonObject.get("data")

                            if (code == 200 && dataObj != null && !dataObj.isJsonNull) {
                                val data = dataObj.asJsonObject
                                // Missing fields fall back to 0, to empty strings, or to 7200
                                // seconds for expires_in; a field of the wrong type throws and
                                // ends in the parse-error toast.
                                val userId = data.get("user_id")?.asLong ?: 0L
                                val phone = data.get("phone")?.asString ?: ""
                                val nickname = data.get("nickname")?.asString ?: ""
                                val avatar = data.get("avatar")?.asString ?: ""
                                val vipLevel = data.get("vip_level")?.asInt ?: 0
                                val accessToken = data.get("access_token")?.asString ?: ""
                                val refreshToken = data.get("refresh_token")?.asString ?: ""
                                val expiresIn = data.get("expires_in")?.asLong ?: 7200L

                                TokenManager.saveTokens(accessToken, refreshToken, expiresIn)
                                val hasPassword = data.get("has_password")?.asBoolean ?: false
                                TokenManager.saveUserInfo(
                                    userId, phone, nickname, avatar,
                                    vipLevel, hasPassword
                                )

                                // Provisional status from the level alone: level 9 gives VIP and
                                // trial with 2 in the fourth slot, the one later filled by
                                // remainingDays, and level 0 gives false, false, 0.
                                val isVip = vipLevel > 0
                                val isTrial = (vipLevel == 9)
                                TokenManager.saveVipStatus(
                                    isVip,
                                    isTrial,
                                    vipLevel,
                                    if (isVip) 2 else 0
                                )

                                // The one-key flow is stopped only on success; failure branches
                                // leave it as it is.
                                fusionAuthManager.stopOneKeyLogin()

                                // 登录成功后检查VIP状态
                                fetchVipStatusAndCheckDeactivation(accessToken)

                                return@Runnable
                            } else {
                                Toast.makeText(
                                    this, "登录失败：${message}",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            Toast.makeText(
                                this, "登录失败：响应为空",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } catch (e: Exception) {
                        // Also reached for a body that is not valid JSON or a data field that is
                        // not an object.
                        Toast.makeText(this, "登录失败：解析错误", Toast.LENGTH_LONG)
                            .show()
                    }
                })
            } catch (e: Exception) {
                // Covers errors from building or executing the request and from reading the body;
                // these never reach the parsing above.
                runOnUiThread(Runnable {
                    Toast.makeText(this, "登录失败：网络错误", Toast.LENGTH_LONG)
                        .show()
                })
            }
        })
        // The thread ends once the request above has run.
        executor.shutdown()
    }

    fun logPhoneUsage() {
        lifecycleScope.launch {
            // Fully qualified so that it calls the package-level function; an unqualified call
            // would resolve to this member and recurse.
            com.evtefen.cord.logPhoneUsage()
        }
    }

    /**
     * 查询VIP状态并保存到本地，之后检查注销状态
     */
    fun fetchVipStatusAndCheckDeactivation(accessToken: String) {
        lifecycleScope.launch {
            try {
                // 调用API获取VIP状态
                val result = ApiClient.getVipStatus()
                result.onSuccess { vipStatus ->
                    // 保存VIP状态到本地
                    TokenManager.saveVipStatus(
                        vipStatus.isVip,
                        vipStatus.isTrial,
                        vipStatus.vipLevel,
                        vipStatus.remainingDays
                    )
                }
            } catch (e: Exception) {
                // 查询失败时仍继续检查注销状态
            }

            checkDeactivationStatusAndProceed(accessToken)
        }
    }

    private fun checkDeactivationStatusAndProceed(accessToken: String) {
        lifecycleScope.launch {
            // Runs the check with this activity and the access token from the login response.
            CheckDeactivationCoroutine(this@LoginActivity, accessToken).run()
        }
    }

    fun cancelDeactivationAndProceed(accessToken: String) {
        lifecycleScope.launch {
            CancelDeactivationCoroutine(this@LoginActivity).run()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops its ticks from writing to the button after the activity is
        // gone.
        countDownTimer?.cancel()
        fusionAuthManager.release()
        loadingManager.release()
    }
}
