/*
 * Shows whether the signed-in user has a pending account deactivation, and lets them submit one or
 * withdraw it. Each status check, submission and withdrawal first reads the access token from
 * TokenManager. It then starts a coroutine on lifecycleScope that calls ApiClient and passes the
 * Result, or a thrown exception, to a runnable posted with runOnUiThread. The companion's static
 * handlers take the activity as an argument and use with(activity) to reach its private views and
 * helpers. Submission and withdrawal disable their button and relabel it, and the matching
 * handlers restore both.
 */
package com.evtefen.cord

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class AccountDeactivationActivity : AppCompatActivity() {
    
    companion object {
        @JvmStatic
        fun onBackClick(activity: AccountDeactivationActivity, view: View) {
            activity.finish()
        }
        
        @JvmStatic
        fun onSubmitClick(activity: AccountDeactivationActivity, view: View) {
            activity.showSubmitConfirmDialog()
        }
        
        @JvmStatic
        fun onCancelClick(activity: AccountDeactivationActivity, view: View) {
            activity.showCancelConfirmDialog()
        }
        
        @JvmStatic
        fun onStatusLoaded(activity: AccountDeactivationActivity, status: DeactivationStatus) = with(activity) {
            // Called first because it resets the cards, hiding the status card and showing the
            // form; the branch below then overrides that visibility.
            showLoading(false)
            // Only a request with status 0 shows the status card. For example, hasRequest true
            // with status 1, or hasRequest false, falls through to the form so a new application
            // can be made.
            if (status.hasRequest && status.status == 0) {
                showDeactivationStatus(status)
            } else {
                showDeactivationForm()
            }
        }
        
        @JvmStatic
        fun onStatusFailed(activity: AccountDeactivationActivity, error: Throwable) = with(activity) {
            showLoading(false)
            // An ApiException's own message is shown as is, with a fixed text when that message is
            // null; any other error gets the fixed text prefixed to its message.
            val errorMsg = if (error is ApiException) {
                error.message ?: "获取状态失败"
            } else {
                "获取状态失败：${error.message}"
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
            // Leaves the form visible after a failed check so the user can still submit.
            showDeactivationForm()
        }
        
        @JvmStatic
        fun onStatusCrashed(activity: AccountDeactivationActivity, e: Exception) = with(activity) {
            showLoading(false)
            Toast.makeText(this, "获取状态失败：${e.message}", Toast.LENGTH_LONG).show()
            showDeactivationForm()
        }
        
        @JvmStatic
        fun onSubmitSucceeded(activity: AccountDeactivationActivity, response: DeactivationResponse): Unit = with(activity) {
            // Restores the enabled state and label that submitDeactivation changed before sending
            // the request.
            btnSubmitDeactivation.isEnabled = true
            btnSubmitDeactivation.text = "提交注销申请"
            
            val message = "注销申请已提交\n预计注销时间：${response.scheduledAt}\n\n请重新登录以确认注销，登录后将自动取消注销申请。"
            // Only the dialog's confirm action logs out. It clears stored tokens and opens
            // LoginActivity with CLEAR_TOP and NEW_TASK, so activities above an existing
            // LoginActivity are dropped, then finishes this one.
            CommonDialog.showAlert(
                context = this,
                title = "提交成功",
                message = message,
                confirmText = "确定",
                onConfirm = {
                    TokenManager.clear()
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                }
            )
        }
        
        @JvmStatic
        fun onSubmitFailed(activity: AccountDeactivationActivity, error: Throwable) = with(activity) {
            btnSubmitDeactivation.isEnabled = true
            btnSubmitDeactivation.text = "提交注销申请"
            
            val errorMsg = if (error is ApiException) {
                // Known codes get fixed texts. For example, an ApiException with code 403 falls to
                // the else branch and shows its message with the code appended.
                when (error.code) {
                    1011 -> "已提交注销申请，请勿重复提交"
                    500 -> "服务器内部错误，请稍后重试或联系客服"
                    else -> "提交失败：${error.message} (错误码: ${error.code})"
                }
            } else {
                "提交失败：${error.message}"
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
        }
        
        @JvmStatic
        fun onSubmitCrashed(activity: AccountDeactivationActivity, e: Exception) = with(activity) {
            // Same restore as the other submit outcomes, so the button never stays disabled after
            // an exception.
            btnSubmitDeactivation.isEnabled = true
            btnSubmitDeactivation.text = "提交注销申请"
            Toast.makeText(this, "提交失败：${e.message}", Toast.LENGTH_LONG).show()
        }
        
        @JvmStatic
        fun onCancelSucceeded(activity: AccountDeactivationActivity): Unit = with(activity) {
            btnCancelDeactivation.isEnabled = true
            btnCancelDeactivation.text = "取消注销申请"
            
            // Confirming reloads the status from the server instead of switching cards locally.
            CommonDialog.showAlert(
                context = this,
                title = "取消成功",
                message = "注销申请已取消，您的账号已恢复正常使用。",
                confirmText = "确定",
                onConfirm = {
                    checkDeactivationStatus()
                }
            )
        }
        
        @JvmStatic
        fun onCancelFailed(activity: AccountDeactivationActivity, error: Throwable) = with(activity) {
            btnCancelDeactivation.isEnabled = true
            btnCancelDeactivation.text = "取消注销申请"
            
            val errorMsg = if (error is ApiException) {
                // Code 1012 gets a fixed text; other ApiException codes show the server message,
                // or a fixed fallback when it is null.
                when (error.code) {
                    1012 -> "没有待处理的注销申请"
                    else -> error.message ?: "取消失败"
                }
            } else {
                "取消失败：${error.message}"
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
        }
        
        @JvmStatic
        fun onCancelCrashed(activity: AccountDeactivationActivity, e: Exception) = with(activity) {
            btnCancelDeactivation.isEnabled = true
            btnCancelDeactivation.text = "取消注销申请"
            Toast.makeText(this, "取消失败：${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * All view fields are lateinit and are filled by initViews in onCreate; reading any of them
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var btnBack: LinearLayout
    private lateinit var cardDeactivationStatus: LinearLayout
    private lateinit var cardDeactivationInfo: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var tvRequestedAt: TextView
    private lateinit var tvScheduledAt: TextView
    private lateinit var btnCancelDeactivation: TextView
    private lateinit var etReason: android.widget.EditText
    private lateinit var btnSubmitDeactivation: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var bottomNav: BottomNavigationView
    
    private val TAG = "AccountDeactivation"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_deactivation)
        
        // Runs before onResume, which is the first place the token is read.
        TokenManager.init(this)
        
        initViews()
        setupListeners()
        setupBottomNav()
    }
    
    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first start, so the screen always
        // reflects a fresh server check.
        checkDeactivationStatus()
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        cardDeactivationStatus = findViewById(R.id.cardDeactivationStatus)
        cardDeactivationInfo = findViewById(R.id.cardDeactivationInfo)
        tvStatus = findViewById(R.id.tvStatus)
        tvRequestedAt = findViewById(R.id.tvRequestedAt)
        tvScheduledAt = findViewById(R.id.tvScheduledAt)
        btnCancelDeactivation = findViewById(R.id.btnCancelDeactivation)
        etReason = findViewById(R.id.etReason)
        btnSubmitDeactivation = findViewById(R.id.btnSubmitDeactivation)
        progressBar = findViewById(R.id.progressBar)
        bottomNav = findViewById(R.id.bottomNav)
    }
    
    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }
    
    private fun setupListeners() {
        // The three buttons share one listener class and are told apart only by the integer passed
        // with the activity.
        btnBack.setOnClickListener(AccountDeactivationClickListener(this, 0))
        btnSubmitDeactivation.setOnClickListener(AccountDeactivationClickListener(this, 1))
        btnCancelDeactivation.setOnClickListener(AccountDeactivationClickListener(this, 2))
    }
    
    private fun checkDeactivationStatus() {
        val token = TokenManager.getAccessToken()
        // Without a token this screen closes at once, whereas the submit and cancel paths only
        // show a toast and stay open.
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // Shows the spinner and hides both cards until showLoading(false) is called.
        showLoading(true)
        
        // lifecycleScope cancels this coroutine when the activity is destroyed. It runs on the
        // main thread, where runOnUiThread executes the runnable immediately rather than posting
        // it.
        lifecycleScope.launch {
            // The try catches exceptions thrown by the call itself; failures reported through the
            // Result go to onFailure instead.
            try {
                val result = ApiClient.getDeactivationStatus()
                result.onSuccess { status ->
                    runOnUiThread(MultiTaskRunnable(0, this@AccountDeactivationActivity, status))
                }.onFailure { error ->
                    runOnUiThread(DeactivationErrorTask(this@AccountDeactivationActivity, error, 1))
                }
            } catch (e: Exception) {
                runOnUiThread(DeactivationExceptionTask(this@AccountDeactivationActivity, e, 1))
            }
        }
    }
    
    private fun showDeactivationForm() {
        cardDeactivationStatus.visibility = View.GONE
        cardDeactivationInfo.visibility = View.VISIBLE
    }
    
    private fun showDeactivationStatus(status: DeactivationStatus) {
        cardDeactivationStatus.visibility = View.VISIBLE
        cardDeactivationInfo.visibility = View.GONE
        
        // Maps the numeric status to a label; any value outside 0 to 2 gets the fallback label
        // and, below, the fallback colour.
        tvStatus.text = when (status.status) {
            0 -> "处理中"
            1 -> "已取消"
            2 -> "已执行"
            else -> "未知"
        }
        
        tvStatus.setTextColor(
            when (status.status) {
                0 -> android.graphics.Color.parseColor("#FF9800")
                1 -> android.graphics.Color.parseColor("#4CAF50")
                2 -> android.graphics.Color.parseColor("#F44336")
                else -> android.graphics.Color.parseColor("#9E9E9E")
            }
        )
        
        // Missing timestamps show as a dash instead of an empty field.
        tvRequestedAt.text = status.requestedAt ?: "-"
        tvScheduledAt.text = status.scheduledAt ?: "-"
    }
    
    /**
     * The status card ends hidden whatever show is. The form card is hidden while loading and
     * visible afterwards, so a caller that wants the status card must set it after this call.
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        cardDeactivationStatus.visibility = View.GONE
        cardDeactivationInfo.visibility = if (show) View.GONE else View.VISIBLE
    }
    
    private fun showSubmitConfirmDialog() {
        // Nothing is sent unless the user confirms; dismissing or choosing the cancel text leaves
        // the form untouched.
        CommonDialog.showConfirm(
            context = this,
            title = "确认注销账号",
            message = "注销申请提交后，您的账号将在 7 天后自动注销。在此期间您可以随时取消申请。\n\n确定要提交注销申请吗？",
            confirmText = "确认提交",
            cancelText = "再想想",
            onConfirm = {
                submitDeactivation()
            }
        )
    }
    
    private fun submitDeactivation() {
        val token = TokenManager.getAccessToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Trimmed so that a reason made only of spaces becomes empty.
        val reason = etReason.text.toString().trim()
        
        // Disabled until a submit handler re-enables it, so repeated taps cannot send a second
        // request while one is in flight.
        btnSubmitDeactivation.isEnabled = false
        btnSubmitDeactivation.text = "提交中..."
        
        lifecycleScope.launch {
            try {
                // For example, input of three spaces trims to an empty string and is sent as null;
                // any other text is sent trimmed.
                val result = ApiClient.requestDeactivation(reason.ifEmpty { null })
                result.onSuccess { response ->
                    runOnUiThread(MultiTaskRunnable(1, this@AccountDeactivationActivity, response))
                }.onFailure { error ->
                    runOnUiThread(DeactivationErrorTask(this@AccountDeactivationActivity, error, 2))
                }
            } catch (e: Exception) {
                runOnUiThread(DeactivationExceptionTask(this@AccountDeactivationActivity, e, 2))
            }
        }
    }
    
    private fun showCancelConfirmDialog() {
        CommonDialog.showConfirm(
            context = this,
            title = "取消注销申请",
            message = "确定要取消注销申请吗？取消后您的账号将恢复正常使用。",
            confirmText = "确认取消",
            cancelText = "保留申请",
            onConfirm = {
                cancelDeactivation()
            }
        )
    }
    
    private fun cancelDeactivation() {
        val token = TokenManager.getAccessToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Disabled and relabelled the same way as the submit button, and restored by the cancel
        // handlers.
        btnCancelDeactivation.isEnabled = false
        btnCancelDeactivation.text = "取消中..."
        
        lifecycleScope.launch {
            try {
                val result = ApiClient.cancelDeactivation()
                // The success value is ignored; only the activity and an integer are passed on.
                result.onSuccess {
                    runOnUiThread(ContextTaskRunnable(this@AccountDeactivationActivity, 0))
                }.onFailure { error ->
                    runOnUiThread(DeactivationErrorTask(this@AccountDeactivationActivity, error, 0))
                }
            } catch (e: Exception) {
                runOnUiThread(DeactivationExceptionTask(this@AccountDeactivationActivity, e, 0))
            }
        }
    }
}
