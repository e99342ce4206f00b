/*
 * Shows a payment page in a WebView, loaded from a URL or from inline HTML passed in the launching
 * intent, and hands the outcome back to the caller through setResult with a "pay_result" extra of
 * "success", "fail" or "cancel" plus the "order_no" it was given. An outcome can come from
 * intercepted navigation in shouldOverrideUrlLoading, from the "CordPay" JavaScript bridge (called
 * by the page or by the script injected after each page load), from the companion helpers, or from
 * the exit confirmation dialog. Every outcome path sets a result and then finishes the activity.
 * onCreate must read the extras before initViews, setupWebView and loadPayPage, because
 * loadPayPage reads the extras and needs the views and WebView clients already set up.
 */
package com.evtefen.cord

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * 微信支付 WebView 页面
 */
class LsPayWebActivity : AppCompatActivity() {

    /**
     * These static helpers take the activity explicitly and, because they sit inside the class,
     * can reach its private members such as layoutError and showExitConfirmDialog.
     */
    companion object {
        private const val TAG = "LsPayWebActivity"

        /**
         * Back and cancel behave the same way: nothing is returned unless the user confirms in the
         * dialog.
         */
        @JvmStatic
        fun onBackClick(activity: LsPayWebActivity, view: View) {
            activity.showExitConfirmDialog()
        }

        @JvmStatic
        fun onCancelClick(activity: LsPayWebActivity, view: View) {
            activity.showExitConfirmDialog()
        }

        @JvmStatic
        fun onCompleteClick(activity: LsPayWebActivity, view: View) {
            activity.onPaySuccess()
        }

        /**
         * Hiding the error panel first keeps it from covering a reload that works; if the load
         * fails again, onReceivedError shows the panel again.
         */
        @JvmStatic
        fun onRetryClick(activity: LsPayWebActivity, view: View) {
            activity.layoutError.visibility = View.GONE
            activity.loadPayPage()
        }
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var layoutError: LinearLayout
    private lateinit var tvError: TextView
    private lateinit var btnRetry: TextView
    private lateinit var btnCancel: TextView
    private lateinit var btnComplete: TextView

    /**
     * loadPayPage prefers payUrl over payHtml; if both are null or empty, the error panel is shown
     * instead.
     */
    private var payUrl: String? = null
    private var payHtml: String? = null
    /**
     * Copied into every result intent, so the caller gets null back when the "order_no" extra was
     * missing.
     */
    private var orderNo: String? = null
    private var amount: Double = 0.0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ls_pay_web)

        // 获取参数
        payUrl = intent.getStringExtra("pay_url")
        payHtml = intent.getStringExtra("pay_html")
        orderNo = intent.getStringExtra("order_no")
        // Defaults to 0.0 when the extra is absent.
        amount = intent.getDoubleExtra("amount", 0.0)

        initViews()
        setupWebView()
        loadPayPage()
    }

    private fun initViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        layoutError = findViewById(R.id.layoutError)
        tvError = findViewById(R.id.tvError)
        btnRetry = findViewById(R.id.btnRetry)
        btnCancel = findViewById(R.id.btnCancel)
        btnComplete = findViewById(R.id.btnComplete)

        tvTitle.text = "微信支付"

        // 返回按钮
        btnBack.setOnClickListener(LsPayWebClickListener(this, 0))

        // 取消支付
        btnCancel.setOnClickListener(LsPayWebClickListener(this, 1))

        // 我已完成支付
        btnComplete.setOnClickListener(LsPayWebClickListener(this, 2))

        // 重试
        btnRetry.setOnClickListener(LsPayWebClickListener(this, 3))
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // Every load skips the HTTP cache and fetches from the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            // 允许混合内容（HTTP + HTTPS）
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // 设置 User-Agent
            userAgentString = userAgentString + " CordApp/1.0"
        }

        // 注入 JS 桥接，供 H5 页面调用支付结果回调
        webView.addJavascriptInterface(PayJsInterface(this), "CordPay")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            // Runs after every finished page, including redirects, so each page gets its own copy
            // of the injected script with its own hasCallback flag and timers.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                injectPayResultListener()
            }

            // Only shows the error panel. The failed page stays loaded underneath it.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                showError("页面加载失败，请检查网络后重试")
            }

            // 拦截支付相关跳转
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request returns false, which lets the WebView handle the load itself.
                val url = request?.url?.toString() ?: return false

                // weixin:// 协议或微信支付地址交给外部应用（微信）打开
                if (url.startsWith("weixin://") || url.contains("wx.tenpay.com")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this@LsPayWebActivity, "请先安装微信", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                // 检测支付成功回调地址
                if (url.contains("/pay/success") || url.contains("pay_success")) {
                    onPaySuccess()
                    return true
                }
                if (url.contains("/pay/fail") || url.contains("pay_fail")) {
                    onPayFail()
                    return true
                }

                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // 加载进度
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // newProgress runs from 0 to 100, matching the bar's progress.
                progressBar.progress = newProgress
            }

            // 标题
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // A null or blank title keeps the previous one, which starts as the fixed title
                // set in initViews.
                if (!title.isNullOrBlank()) {
                    tvTitle.text = title
                }
            }
        }
    }

    /** 加载支付页面 */
    private fun loadPayPage() {
        // Local copies let the null checks smart-cast the mutable properties.
        val url = payUrl
        val html = payHtml

        if (!url.isNullOrEmpty()) {
            webView.loadUrl(url)
        } else if (!html.isNullOrEmpty()) {
            // With a null base URL, the document loads with about:blank as its base, so relative
            // links in the HTML have no real origin.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        } else {
            showError("支付参数错误")
        }
    }

    /** 注入 JS 监听支付结果 */
    private fun injectPayResultListener() {
        // 监听页面上的支付结果变化
        // 1. 如果 H5 页面主动调用 CordPay.onPaySuccess() -> 支付成功
        // 2. 如果 H5 页面主动调用 CordPay.onPayFail() -> 支付失败
        // 3. 监听页面文本变化（兼容无法修改的第三方页面）
        val js = """
            (function() {
                // 标记是否已经回调过，防止重复调用
                var hasCallback = false;
                
                // 监听页面变化，检测支付结果
                var checkPayResult = function() {
                    if (hasCallback) return;
                    
                    var bodyText = document.body.innerText || document.body.textContent || '';
                    var title = document.title || '';
                    
                    // 检测支付成功关键词（只在页面正文中检测，不包括标题）
                    if (bodyText.indexOf('支付成功') !== -1 || 
                        bodyText.indexOf('支付完成') !== -1 ||
                        bodyText.indexOf('付款成功') !== -1 ||
                        bodyText.indexOf('支付已成功') !== -1) {
                        hasCallback = true;
                        CordPay.onPaySuccess();
                        return;
                    }
                    
                    // 检测支付失败关键词
                    if (bodyText.indexOf('支付失败') !== -1 || 
                        bodyText.indexOf('支付超时') !== -1 ||
                        bodyText.indexOf('订单已关闭') !== -1 ||
                        bodyText.indexOf('支付已取消') !== -1) {
                        hasCallback = true;
                        CordPay.onPayFail();
                        return;
                    }
                };
                
                // 页面加载完成后开始检查
                var startChecking = function() {
                    // 延迟2秒开始检查，确保页面完全加载
                    setTimeout(function() {
                        checkPayResult();
                        // 定期检查（每3秒）
                        setInterval(checkPayResult, 3000);
                    }, 2000);
                };
                
                if (document.readyState === 'complete') {
                    startChecking();
                } else {
                    window.addEventListener('load', startChecking);
                }
            })();
        """.trimIndent()
        // The script waits for the load event, or starts at once if the page is already complete.
        // It then waits 2 seconds, checks the body text, and checks again every 3 seconds. Success
        // keywords are tested before failure keywords. The hasCallback flag stops that script
        // instance after its first callback, but the interval keeps running. The null callback
        // means the script's return value is ignored.
        webView.evaluateJavascript(js, null)
    }

    /** JS 桥接 */
    class PayJsInterface(private val activity: LsPayWebActivity) {
        /**
         * Bridge methods are called on a WebView background thread, so each one posts a PayJsTask
         * to the UI thread instead of touching views or finishing directly.
         */
        @JavascriptInterface
        fun onPaySuccess() {
            activity.runOnUiThread(PayJsTask(activity, 1))
        }

        @JavascriptInterface
        fun onPayFail() {
            activity.runOnUiThread(PayJsTask(activity, 0))
        }

        /**
         * Static entry points that forward to the activity's private result methods.
         */
        companion object {
            @JvmStatic
            fun invokePaySuccess(activity: LsPayWebActivity) {
                activity.onPaySuccess()
            }

            @JvmStatic
            fun invokePayFail(activity: LsPayWebActivity) {
                activity.onPayFail()
            }
        }
    }

    /**
     * Sets RESULT_OK with "success" and closes. It can be reached from URL interception, the
     * bridge or onCompleteClick, and it shows a toast each time.
     */
    private fun onPaySuccess() {
        Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
        val result = Intent().apply {
            putExtra("pay_result", "success")
            putExtra("order_no", orderNo)
        }
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * Failure and user cancel both return RESULT_CANCELED, so callers must read the "pay_result"
     * extra ("fail" or "cancel") to tell them apart.
     */
    private fun onPayFail() {
        Toast.makeText(this, "支付失败或已取消", Toast.LENGTH_SHORT).show()
        val result = Intent().apply {
            putExtra("pay_result", "fail")
            putExtra("order_no", orderNo)
        }
        setResult(RESULT_CANCELED, result)
        finish()
    }

    /**
     * Shows the panel and message only. onRetryClick is the only code here that hides it again.
     */
    private fun showError(msg: String) {
        layoutError.visibility = View.VISIBLE
        tvError.text = msg
    }

    /**
     * The negative button has a null listener, so it only dismisses the dialog and the payment
     * page stays open.
     */
    private fun showExitConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("确认退出")
            .setMessage("支付未完成，确定要退出吗？")
            .setPositiveButton("退出") { _, _ ->
                val result = Intent().apply {
                    putExtra("pay_result", "cancel")
                    putExtra("order_no", orderNo)
                }
                setResult(RESULT_CANCELED, result)
                finish()
            }
            .setNegativeButton("继续支付", null)
            .show()
    }

    /**
     * Steps back through the WebView history first, such as back across a redirect. The exit
     * dialog appears only when there is no earlier page.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            showExitConfirmDialog()
        }
    }

    /**
     * Stops loading, blanks the page, drops history and detaches child views before destroy(). No
     * WebView call may follow destroy().
     */
    override fun onDestroy() {
        super.onDestroy()
        webView.stopLoading()
        webView.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null)
        webView.clearHistory()
        webView.removeAllViews()
        webView.destroy()
    }
}
