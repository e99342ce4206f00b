/*
 * Lets a signed-in user either set a first password or change an existing one. The mode is chosen
 * once in onCreate from TokenManager's stored flag and kept in hasPassword. That flag drives the
 * labels and visibility in updateUI, and it decides in onConfirmClick whether changePassword or
 * setPassword runs. Both flows check the input locally with validateNewPassword and require a
 * non-empty access token. They then disable the confirm button and call ApiClient.changePassword
 * in a lifecycle coroutine, closing the screen on success and showing a toast on failure.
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

class ChangePasswordActivity : AppCompatActivity() {
    
    /**
     * Static entry points that take the activity explicitly; as companion members they can reach
     * its private hasPassword and flow methods.
     */
    companion object {
        @JvmStatic
        fun onBackClick(activity: ChangePasswordActivity, view: View) {
            activity.finish()
        }
        
        @JvmStatic
        fun onConfirmClick(activity: ChangePasswordActivity, view: View) {
            // Routes by the mode fixed in onCreate: a user with a password must give the current
            // one, and any other user sets one without it.
            if (activity.hasPassword) {
                activity.changePassword()
            } else {
                activity.setPassword()
            }
        }
    }
    
    private lateinit var btnBack: LinearLayout
    private lateinit var tvTitle: TextView
    private lateinit var layoutCurrentPassword: LinearLayout
    private lateinit var etCurrentPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnConfirm: Button
    private lateinit var bottomNav: BottomNavigationView
    
    /**
     * Read once from TokenManager in onCreate and not reassigned afterwards on this screen; false
     * until then.
     */
    private var hasPassword: Boolean = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        
        // init comes before hasPassword() so the flag is read only after TokenManager has been
        // given this context.
        TokenManager.init(this)
        hasPassword = TokenManager.hasPassword()
        
        initViews()
        setupListeners()
        setupBottomNav()
        // updateUI runs last because it writes to the views that initViews binds.
        updateUI()
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        layoutCurrentPassword = findViewById(R.id.layoutCurrentPassword)
        etCurrentPassword = findViewById(R.id.etCurrentPassword)
        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnConfirm = findViewById(R.id.btnConfirm)
        bottomNav = findViewById(R.id.bottomNav)
    }
    
    private fun setupListeners() {
        // Both buttons use the same listener class, told apart only by the integer passed along
        // with this activity.
        btnBack.setOnClickListener(ChangePasswordClickListener(this, 0))
        btnConfirm.setOnClickListener(ChangePasswordClickListener(this, 1))
    }
    
    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }
    
    /**
     * In change mode the current-password row is shown; in set mode it is GONE, so it takes no
     * space, and the new-password hint states the 6-20 letter-and-digit rule that
     * validateNewPassword enforces.
     */
    private fun updateUI() {
        if (hasPassword) {
            tvTitle.text = "修改密码"
            layoutCurrentPassword.visibility = View.VISIBLE
            etCurrentPassword.hint = "请输入当前密码"
            btnConfirm.text = "确认修改"
        } else {
            tvTitle.text = "设置密码"
            layoutCurrentPassword.visibility = View.GONE
            etNewPassword.hint = "请设置密码（6-20位，包含字母和数字）"
            btnConfirm.text = "确认设置"
        }
    }
    
    private fun changePassword() {
        val currentPassword = etCurrentPassword.text.toString()
        val newPassword = etNewPassword.text.toString()
        val confirmPassword = etConfirmPassword.text.toString()
        
        // Checked before the shared validation, so a missing current password is reported ahead of
        // any new-password problem.
        if (currentPassword.isEmpty()) {
            Toast.makeText(this, "请输入当前密码", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (!validateNewPassword(newPassword, confirmPassword, currentPassword)) {
            return
        }
        
        val token = TokenManager.getAccessToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Disabling the button stops repeat taps from launching a second request while this one is
        // in flight.
        btnConfirm.isEnabled = false
        btnConfirm.text = "修改中..."
        
        // Failures arrive two ways: as a failed Result handled in onFailure, or as a thrown
        // exception caught below; finally restores the button and its label in both cases.
        lifecycleScope.launch {
            try {
                val result = ApiClient.changePassword(currentPassword, newPassword)
                result.onSuccess {
                    ToastUtil.showSuccess(this@ChangePasswordActivity, "密码修改成功")
                    finish()
                }.onFailure { error ->
                    val errorMsg = when (error) {
                        is ApiException -> {
                            // Code 1008 gets its own fixed message; other ApiExceptions show the
                            // server message, or a generic one when that message is null.
                            if (error.code == 1008) {
                                "原密码错误"
                            } else {
                                error.message ?: "修改密码失败"
                            }
                        }
                        else -> "修改密码失败：${error.message}"
                    }
                    ToastUtil.showError(this@ChangePasswordActivity, errorMsg)
                }
                
            } catch (e: Exception) {
                ToastUtil.showError(this@ChangePasswordActivity, "修改密码失败：${e.message}")
            } finally {
                btnConfirm.isEnabled = true
                btnConfirm.text = "确认修改"
            }
        }
    }
    
    private fun setPassword() {
        val newPassword = etNewPassword.text.toString()
        val confirmPassword = etConfirmPassword.text.toString()
        
        // Passing null skips the same-as-current check, since there is no current password in this
        // mode.
        if (!validateNewPassword(newPassword, confirmPassword, null)) {
            return
        }
        
        val token = TokenManager.getAccessToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        
        btnConfirm.isEnabled = false
        btnConfirm.text = "设置中..."
        
        lifecycleScope.launch {
            try {
                // The same endpoint is called with a null current password to set a first
                // password.
                val result = ApiClient.changePassword(null, newPassword)
                result.onSuccess {
                    // Updating the stored flag means the next visit to this screen opens in change
                    // mode.
                    TokenManager.setHasPassword(true)
                    ToastUtil.showSuccess(this@ChangePasswordActivity, "密码设置成功")
                    finish()
                }.onFailure { error ->
                    val errorMsg = when (error) {
                        is ApiException -> {
                            error.message ?: "设置密码失败"
                        }
                        else -> "设置密码失败：${error.message}"
                    }
                    ToastUtil.showError(this@ChangePasswordActivity, errorMsg)
                }
                
            } catch (e: Exception) {
                ToastUtil.showError(this@ChangePasswordActivity, "设置密码失败：${e.message}")
            } finally {
                btnConfirm.isEnabled = true
                btnConfirm.text = "确认设置"
            }
        }
    }
    
    /**
     * Stops at the first failed rule and shows a toast for it, so the user sees one problem at a
     * time. The rules are checked in this order: non-empty, length 6 to 20, at least one letter
     * and one digit, equal to the confirmation, and different from the current password when one
     * is given. Example: "abc12" fails on length 5, and "abcdef" fails the letter-and-digit rule.
     */
    private fun validateNewPassword(newPassword: String, confirmPassword: String, currentPassword: String?): Boolean {
        if (newPassword.isEmpty()) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show()
            return false
        }
        
        if (newPassword.length < 6 || newPassword.length > 20) {
            Toast.makeText(this, "密码长度应为6-20位", Toast.LENGTH_SHORT).show()
            return false
        }
        
        // isLetter and isDigit accept any Unicode letter or digit, not only ASCII, so Cyrillic
        // letters or non-ASCII digits also satisfy this rule.
        val hasLetter = newPassword.any { it.isLetter() }
        val hasDigit = newPassword.any { it.isDigit() }
        if (!hasLetter || !hasDigit) {
            Toast.makeText(this, "密码必须同时包含字母和数字", Toast.LENGTH_SHORT).show()
            return false
        }
        
        if (newPassword != confirmPassword) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return false
        }
        
        // Checked after the match check, so equality here also means the confirmation equals the
        // current password.
        if (currentPassword != null && currentPassword == newPassword) {
            Toast.makeText(this, "新密码不能与当前密码相同", Toast.LENGTH_SHORT).show()
            return false
        }
        
        return true
    }
}
