/*
 * Shows whether the account has a password and a masked form of the bound phone number, and links
 * out to screens for changing those settings. Both display values are read from TokenManager.
 * onCreate therefore initializes TokenManager first and then renders the cached state. onResume
 * starts a refresh that writes the server's answer back into TokenManager before posting a
 * SecurityFetchTask. Click listeners and companion handlers reach private members through the
 * activity instance they are given, and the bottom navigation bar is fixed to the user tab.
 */
package com.evtefen.cord

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SecurityActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onBackClick(activity: SecurityActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun onChangePasswordClick(activity: SecurityActivity, view: View) {
            val intent = Intent(activity, ChangePasswordActivity::class.java)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun onChangePhoneClick(activity: SecurityActivity, view: View) {
            val intent = Intent(activity, ChangePhoneActivity::class.java)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun onDeactivateAccountClick(activity: SecurityActivity, view: View) {
            activity.openAccountDeactivation()
        }

        @JvmStatic
        fun refreshUserDisplay(activity: SecurityActivity) {
            activity.updatePasswordStatus()
            activity.updatePhoneDisplay()
        }

        @JvmStatic
        fun showSessionExpiredToast(activity: SecurityActivity) {
            Toast.makeText(activity, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var itemChangePassword: LinearLayout
    private lateinit var itemChangePhone: LinearLayout
    private lateinit var tvPasswordStatus: TextView
    private lateinit var tvCurrentPhone: TextView
    private lateinit var btnLogout: LinearLayout
    private lateinit var bottomNav: BottomNavigationView
    
    private val TAG = "SecurityActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security)

        // Must run before updatePasswordStatus and updatePhoneDisplay below, since both read from
        // TokenManager.
        TokenManager.init(this)
        
        initViews()
        setupListeners()
        setupBottomNav()
        updatePasswordStatus()
        updatePhoneDisplay()
    }

    override fun onResume() {
        super.onResume()
        fetchLatestUserInfo()
        // Renders the cached phone at once; the network result arrives later through the launched
        // coroutine.
        updatePhoneDisplay()
    }

    private fun fetchLatestUserInfo() {
        // lifecycleScope ties this coroutine to the activity and cancels it when the lifecycle is
        // destroyed.
        lifecycleScope.launch {
            try {
                val result = ApiClient.getUserInfo()
                
                if (result.isSuccess) {
                    val userInfo = result.getOrThrow()
                    TokenManager.setHasPassword(userInfo.hasPassword)
                    // A null phone leaves the previously saved number in place instead of clearing
                    // it.
                    userInfo.phone?.let { TokenManager.savePhone(it) }
                    runOnUiThread(SecurityFetchTask(this@SecurityActivity, 0))
                } else {
                    // Only a 401 ApiException gets a follow-up task. Any other failure leaves the
                    // cached values showing, the same as the catch below.
                    result.onFailure { e ->
                        if (e is ApiException && e.code == 401) {
                            runOnUiThread(SecurityFetchTask(this@SecurityActivity, 1))
                        }
                    }
                }
            } catch (e: Exception) {
                // Refresh failures keep the cached values on screen
            }
        }
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        itemChangePassword = findViewById(R.id.itemChangePassword)
        itemChangePhone = findViewById(R.id.itemChangePhone)
        tvPasswordStatus = findViewById(R.id.tvPasswordStatus)
        tvCurrentPhone = findViewById(R.id.tvCurrentPhone)
        btnLogout = findViewById(R.id.btnLogout)
        bottomNav = findViewById(R.id.bottomNav)
    }
    
    /**
     * Null becomes the unbound label, and strings shorter than 7 characters, including empty ones,
     * come back unchanged. Longer ones keep the first three and last four characters, so
     * "13812345678" becomes "138****5678".
     */
    private fun maskPhoneNumber(phone: String?): String {
        if (phone.isNullOrEmpty() || phone.length < 7) {
            return phone ?: "未绑定"
        }
        val prefix = phone.substring(0, 3)
        val suffix = phone.substring(phone.length - 4)
        return "$prefix****$suffix"
    }

    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener(SecurityClickListener(this, 0))
        itemChangePassword.setOnClickListener(SecurityClickListener(this, 1))
        itemChangePhone.setOnClickListener(SecurityClickListener(this, 2))
        btnLogout.setOnClickListener(SecurityClickListener(this, 3))
    }

    private fun openAccountDeactivation() {
        val intent = Intent(this, AccountDeactivationActivity::class.java)
        startActivity(intent)
    }

    private fun updatePasswordStatus() {
        val hasPassword = TokenManager.hasPassword()
        tvPasswordStatus.text = if (hasPassword) "已设置" else "未设置"
    }

    private fun updatePhoneDisplay() {
        val phone = TokenManager.getPhone()
        tvCurrentPhone.text = maskPhoneNumber(phone)
    }
}
