/*
 * Collects a feedback title, content and optional contact, checks their trimmed lengths against
 * the companion limits, and sends them through ApiClient inside lifecycleScope. onCreate must bind
 * the views before attaching listeners and text watchers, because both use the lateinit fields.
 * The text watchers keep a character counter and the submit button's opacity in step with
 * validity, while submitFeedback repeats the full check before any request. A successful submit
 * clears the fields and disables the button until the next edit re-enables it through
 * validateInput.
 */
package com.evtefen.cord

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class FeedbackActivity : AppCompatActivity() {
    
    private lateinit var loadingManager: LoadingManager
    private lateinit var btnBack: LinearLayout
    private lateinit var etTitle: EditText
    private lateinit var etContent: EditText
    private lateinit var etContact: EditText
    private lateinit var tvContentCount: TextView
    private lateinit var btnSubmit: MaterialButton
    private lateinit var tvViewFeedback: TextView
    
    /**
     * Lengths are compared after trim(), so surrounding whitespace never counts toward any minimum
     * or maximum.
     */
    companion object {
        private const val TAG = "FeedbackActivity"
        
        // 反馈内容限制
        private const val MAX_TITLE_LENGTH = 100
        private const val MAX_CONTENT_LENGTH = 2000
        private const val MIN_TITLE_LENGTH = 2
        private const val MIN_CONTENT_LENGTH = 10
        private const val MAX_CONTACT_LENGTH = 100
        
        @JvmStatic
        fun onBackClick(activity: FeedbackActivity, view: View) {
            activity.finish()
        }
        
        @JvmStatic
        fun onSubmitClick(activity: FeedbackActivity, view: View) {
            activity.submitFeedback()
        }
        
        /**
         * If the list screen cannot be started, the exception is caught and its message is shown
         * in an error toast instead of propagating.
         */
        @JvmStatic
        fun onViewFeedbackClick(activity: FeedbackActivity, view: View) {
            // 跳转到反馈列表页面
            try {
                activity.startActivity(Intent(activity, FeedbackListActivity::class.java))
            } catch (e: Exception) {
                ToastUtil.showError(activity, "页面跳转失败: ${e.message}")
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        
        // Order matters: setupListeners and setupTextWatchers read fields that initViews assigns,
        // and reading a lateinit field before assignment would throw.
        initViews()
        setupListeners()
        setupTextWatchers()
    }
    
    /**
     * 初始化视图
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        etTitle = findViewById(R.id.etTitle)
        etContent = findViewById(R.id.etContent)
        etContact = findViewById(R.id.etContact)
        tvContentCount = findViewById(R.id.tvContentCount)
        btnSubmit = findViewById(R.id.btnSubmit)
        tvViewFeedback = findViewById(R.id.tvViewFeedback)
        
        // 初始化LoadingManager
        loadingManager = LoadingManager(this)
    }
    
    /**
     * 设置监听器
     */
    private fun setupListeners() {
        btnBack.setOnClickListener(FeedbackClickListener(this, 0))
        btnSubmit.setOnClickListener(FeedbackClickListener(this, 1))
        tvViewFeedback.setOnClickListener(FeedbackClickListener(this, 2))
    }
    
    /**
     * 设置文本观察者
     */
    private fun setupTextWatchers() {
        // 标题输入监听
        etTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateInput()
            }
        })
        
        // 内容输入监听（带字数统计）
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The counter shows the raw, untrimmed length, so "  hello  " reads 9/2000 even
                // though validation counts 5.
                val length = s?.length ?: 0
                tvContentCount.text = "$length/$MAX_CONTENT_LENGTH"
                validateInput()
            }
        })
    }
    
    /**
     * 提交反馈
     */
    private fun submitFeedback() {
        // 获取输入内容
        val title = etTitle.text.toString().trim()
        val content = etContent.text.toString().trim()
        val contact = etContact.text.toString().trim()
        
        // 验证输入
        if (title.length < MIN_TITLE_LENGTH) {
            ToastUtil.showWarning(this, "标题至少需要${MIN_TITLE_LENGTH}个字符")
            return
        }
        
        if (title.length > MAX_TITLE_LENGTH) {
            ToastUtil.showWarning(this, "标题不能超过${MAX_TITLE_LENGTH}个字符")
            return
        }
        
        if (content.length < MIN_CONTENT_LENGTH) {
            ToastUtil.showWarning(this, "内容至少需要${MIN_CONTENT_LENGTH}个字符")
            return
        }
        
        if (content.length > MAX_CONTENT_LENGTH) {
            ToastUtil.showWarning(this, "内容不能超过${MAX_CONTENT_LENGTH}个字符")
            return
        }
        
        if (contact.length > MAX_CONTACT_LENGTH) {
            ToastUtil.showWarning(this, "联系方式不能超过${MAX_CONTACT_LENGTH}个字符")
            return
        }
        
        // 显示加载动画
        loadingManager.show("提交中...")
        
        // 调用API提交反馈
        lifecycleScope.launch {
            try {
                // An empty contact is sent as null rather than as an empty string.
                val result = ApiClient.submitFeedback(title, content, contact.takeIf { it.isNotEmpty() })
                
                // 先隐藏加载动画
                loadingManager.dismiss()
                
                result
                    .onSuccess {
                        // 提交成功，显示提示并清空输入
                        ToastUtil.showSuccess(this@FeedbackActivity, "反馈提交成功")
                        clearInput()
                    }
                    .onFailure { error ->
                        // 提交失败，显示错误信息
                        val message = when (error) {
                            is ApiException -> error.message ?: "提交失败"
                            else -> "网络错误，请稍后重试"
                        }
                        ToastUtil.showError(this@FeedbackActivity, message)
                    }
            } catch (e: Exception) {
                // 异常处理
                loadingManager.dismiss()
                ToastUtil.showError(this@FeedbackActivity, "提交失败，请稍后重试")
            }
        }
    }
    
    /**
     * 验证输入
     */
    private fun validateInput() {
        val title = etTitle.text.toString().trim()
        val content = etContent.text.toString().trim()
        
        // Both ranges are inclusive: a 2-character title with 10-character content passes, while 9
        // characters of content fails.
        val isValid = title.length in MIN_TITLE_LENGTH..MAX_TITLE_LENGTH &&
                     content.length in MIN_CONTENT_LENGTH..MAX_CONTENT_LENGTH
        
        // Invalid input only dims the button; it stays clickable, and submitFeedback's own checks
        // produce the warning.
        btnSubmit.alpha = if (isValid) 1.0f else 0.5f
        // 用户重新输入后恢复提交按钮
        btnSubmit.isEnabled = true
    }
    
    /**
     * 清空输入
     */
    private fun clearInput() {
        etTitle.text.clear()
        etContent.text.clear()
        etContact.text.clear()
        tvContentCount.text = "0/$MAX_CONTENT_LENGTH"
        // This runs after the clears on purpose: clearing fires the text watchers, whose
        // validateInput call re-enables the button, so disabling last makes it stick until the
        // next edit.
        btnSubmit.isEnabled = false
    }
}
