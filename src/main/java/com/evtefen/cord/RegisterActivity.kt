/*
 * Collects a phone number, a six-digit code and a password for sign-up, checks them locally and
 * reports each outcome with a short toast. onCreate inflates the layout and binds the views. It
 * then gives each clickable view a RegisterClickListener that carries a distinct index. The
 * companion's static handlers take the activity as a parameter, so they can reach its private
 * views and handleRegister. handleRegister runs its checks in a fixed order and stops at the first
 * failure; only when every check passes does it close the screen.
 */
package com.evtefen.cord

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class RegisterActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onBackClick(activity: RegisterActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun onGetVerifyCodeClick(activity: RegisterActivity, view: View) {
            val phone = activity.etRegisterPhone.text.toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show()
            } else if (phone.length != 11) {
                Toast.makeText(activity, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "验证码已发送", Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun onRegisterClick(activity: RegisterActivity, view: View) {
            activity.handleRegister()
        }

        @JvmStatic
        fun onUserAgreementClick(activity: RegisterActivity, view: View) {
            ArticleDetailActivity.start(activity, "user-agreement", "用户协议")
        }

        @JvmStatic
        fun onPrivacyPolicyClick(activity: RegisterActivity, view: View) {
            ArticleDetailActivity.start(activity, "privacy-policy", "隐私政策")
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var btnGetRegisterVerifyCode: TextView
    private lateinit var btnRegister: TextView
    private lateinit var etRegisterPhone: EditText
    private lateinit var etRegisterVerifyCode: EditText
    private lateinit var etRegisterPassword: EditText
    private lateinit var etRegisterConfirmPassword: EditText
    private lateinit var tvUserAgreement: TextView
    private lateinit var tvPrivacyPolicy: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        
        // initViews must come after setContentView because the ids are looked up in that layout.
        // setupListeners must follow initViews, or reading an unassigned lateinit field throws
        // UninitializedPropertyAccessException.
        initViews()
        setupListeners()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        btnGetRegisterVerifyCode = findViewById(R.id.btnGetRegisterVerifyCode)
        btnRegister = findViewById(R.id.btnRegister)
        etRegisterPhone = findViewById(R.id.etRegisterPhone)
        etRegisterVerifyCode = findViewById(R.id.etRegisterVerifyCode)
        etRegisterPassword = findViewById(R.id.etRegisterPassword)
        etRegisterConfirmPassword = findViewById(R.id.etRegisterConfirmPassword)
        tvUserAgreement = findViewById(R.id.tvUserAgreement)
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener(RegisterClickListener(this, 0))

        btnGetRegisterVerifyCode.setOnClickListener(RegisterClickListener(this, 1))

        btnRegister.setOnClickListener(RegisterClickListener(this, 2))

        tvUserAgreement.setOnClickListener(RegisterClickListener(this, 3))

        tvPrivacyPolicy.setOnClickListener(RegisterClickListener(this, 4))
    }

    /**
     * Every field is trimmed first, so surrounding spaces count neither toward lengths nor toward
     * the password match: "abc123 " and "abc123" are treated as equal here.
     */
    private fun handleRegister() {
        val phone = etRegisterPhone.text.toString().trim()
        val verifyCode = etRegisterVerifyCode.text.toString().trim()
        val password = etRegisterPassword.text.toString().trim()
        val confirmPassword = etRegisterConfirmPassword.text.toString().trim()

        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }

        // For example, "1380013800" has 10 characters, so it fails here even though it passed the
        // empty check above.
        if (phone.length != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }

        if (verifyCode.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }

        if (verifyCode.length != 6) {
            Toast.makeText(this, "请输入6位验证码", Toast.LENGTH_SHORT).show()
            return
        }

        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return
        }

        // Both bounds are inclusive: 5 characters fails, 6 and 16 pass, and 17 fails.
        if (password.length < 6 || password.length > 16) {
            Toast.makeText(this, "密码长度应为6-16位", Toast.LENGTH_SHORT).show()
            return
        }

        if (password != confirmPassword) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return
        }

        // Reached only after all seven checks pass. finish closes this screen without setting a
        // result for the caller.
        Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show()
        finish()
    }
}
