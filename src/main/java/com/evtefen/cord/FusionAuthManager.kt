/*
 * Owns one application-wide fusion authentication business and the server token it is initialised
 * with, and starts the login, change-phone and SMS login scenes on it. init first checks the
 * privacy agreement. It then reuses the shared token cache while that token is more than 60
 * seconds from expiry; otherwise it fetches a token on an IO coroutine and initialises on the main
 * thread. AuthTokenCallback later sets isInitialized and reports through the stored AuthCallback.
 * Agreement links clicked on the pages open a full-screen dialog that downloads the article and
 * renders it as styled HTML.
 */
package com.evtefen.cord

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.alicom.fusion.auth.AlicomFusionLog
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 阿里云融合认证管理类
 *
 * Token 从服务器获取并缓存，到期前 60 秒内视为失效
 */
class FusionAuthManager private constructor(internal val context: Context) {

    companion object {
        private const val TAG = "FusionAuthManager"
        // 场景ID
        internal const val SCENE_ID_LOGIN = "100001"  // 登录
        /**
         * Private and read only by startChangePhoneAuth. SCENE_ID_LOGIN is internal because
         * AuthTokenCallback also stops that scene.
         */
        private const val SCENE_ID_CHANGE_PHONE = "100002"  // 换绑

        @Volatile
        private var instance: FusionAuthManager? = null

        // Token缓存
        internal var cachedAuthToken: String? = null
        private var cachedSceneCode: String? = null
        /**
         * Epoch milliseconds. The value 0 means nothing is cached, and it fails the now < expire -
         * 60000 test for any real clock.
         */
        private var tokenExpireTime: Long = 0

        /**
         * The first caller's context is replaced by its application context, so the singleton does
         * not hold that Activity. Later calls ignore their argument.
         */
        fun getInstance(context: Context): FusionAuthManager {
            return instance ?: synchronized(this) {
                instance ?: FusionAuthManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * The view argument is not read; only the dialog is dismissed.
         */
        @JvmStatic
        fun dismissDialog(dialog: Dialog, view: View) {
            dialog.dismiss()
        }

        /**
         * 初始化完成后启动短信登录
         */
        @JvmStatic
        fun startSmsLoginAfterInit(manager: FusionAuthManager, activity: Activity) {
            // Only isInitialized is checked. If fusionBusiness is null, the ?. call starts nothing
            // and no error is reported.
            if (!manager.isInitialized) {
                manager.authCallback?.onError("-1", "SDK 初始化失败")
                return
            }

            // Starts the login scene id with an anonymous UI callback that only customises the SMS
            // code page. The number page and send page hooks are empty.
            manager.fusionBusiness?.startSceneWithTemplateId(activity, SCENE_ID_LOGIN, object :
                AlicomFusionAuthUICallBack {
                override fun onSMSCodeVerifyUICustomView(
                    templateId: String?,
                    nodeId: String?,
                    isFirst: Boolean,
                    view: AlicomFusionVerifyCodeView?
                ) {
                    if (view == null) return
                    try {
                        // The builder is reached entirely by reflection: getBuilder, then two
                        // setters that each take two Strings. A missing method throws, and the
                        // catch keeps the SDK defaults, possibly after the first setter has
                        // already applied.
                        val builder = view.javaClass.getMethod("getBuilder").invoke(view)
                        if (builder != null) {
                            val setAppPrivacyOne = builder.javaClass.getMethod(
                                "setAppPrivacyOne",
                                String::class.java,
                                String::class.java
                            )
                            setAppPrivacyOne?.invoke(builder, "用户协议", "https://app.example/article/user-agreement")
                            val setAppPrivacyTwo = builder.javaClass.getMethod(
                                "setAppPrivacyTwo",
                                String::class.java,
                                String::class.java
                            )
                            setAppPrivacyTwo?.invoke(builder, "隐私政策", "https://app.example/article/privacy-policy")
                        }
                    } catch (e: Exception) {
                        // 设置失败时使用默认样式
                    }
                }

                override fun onPhoneNumberVerifyUICustomView(
                    templateId: String?,
                    nodeId: String?,
                    model: FusionNumberAuthModel?
                ) {
                }

                override fun onSMSSendVerifyUICustomView(
                    templateId: String?,
                    nodeId: String?,
                    view: AlicomFusionUpSMSView?,
                    phoneNumber: String?,
                    code: String?
                ) {
                }
            })
        }
    }

    /**
     * Created by initWithAuthToken, and set to null by release and by AuthTokenCallback when a
     * template finishes or a verification fails. startSmsLogin destroys it but keeps the reference
     * until a re-init replaces it.
     */
    internal var fusionBusiness: AlicomFusionBusiness? = null
    /**
     * Only AuthTokenCallback sets this true, on token-auth success. It is false on failure, when
     * an attempt fails or finishes, after release(), and while a new business awaits its token auth.
     */
    internal var isInitialized = false
    /**
     * Replaced by each init call that passes the privacy check and cleared by release. Every error
     * and success path reads it when it runs, so a null value makes that report silent.
     */
    internal var authCallback: AuthCallback? = null

    /**
     * onInitSuccess follows a successful token auth or a cache hit, and onSuccess is posted to the
     * main thread with a phone number that may be null. onError receives a code string, "-1" for
     * local failures, together with a message. onSwitchToSms fires when the switch click is routed
     * from a page.
     */
    interface AuthCallback {
        fun onInitSuccess()
        fun onSuccess(token: String, phoneNumber: String?)
        fun onError(code: String, message: String)
        fun onSwitchToSms()
    }

    /**
     * 初始化SDK
     */
    fun init(callback: AuthCallback) {
        // 先检查隐私协议状态
        if (!PrivacyPolicyManager.getInstance(context).isPrivacyAgreed()) {
            // This returns before the callback is stored, so an earlier authCallback stays in
            // place when the agreement is missing.
            callback.onError("-1", "请先同意隐私政策后再使用此功能")
            return
        }

        this.authCallback = callback

        try {
            // 检查缓存是否有效
            val currentTime = System.currentTimeMillis()
            // Worked example: a token fetched at 1 000 000 ms with expireIn 600 expires at 1 600
            // 000, so reuse holds only while now < 1 540 000.
            if (isInitialized && cachedAuthToken != null && currentTime < tokenExpireTime - 60000) {
                // 缓存有效且SDK已初始化，直接返回成功
                callback.onInitSuccess()
                return
            }

            // 检查缓存是否有效
            if (cachedAuthToken != null && currentTime < tokenExpireTime - 60000) {
                // A fresh token is cached but the SDK is not initialised, for example after
                // release or a finished template. The cached pair is reused without a network
                // call. The !! relies on both fields having been written together.
                initWithAuthToken(cachedAuthToken!!, cachedSceneCode!!)
                return
            }

            // 缓存无效，从服务器获取Token（异步）
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // A successful Result runs the caching block and a failed one runs the error
                    // block.
                    val result = ApiClient.getAliyunAuthToken("android", "prod")

                    result.getOrNull()?.let { token ->
                        // 缓存Token
                        cachedAuthToken = token.authToken
                        cachedSceneCode = token.sceneCode
                        // expireIn is treated as seconds and added to the time init started, not
                        // the time the response arrived. For example, expireIn 7200 gives
                        // currentTime + 7 200 000.
                        tokenExpireTime = currentTime + token.expireIn * 1000

                        // 切换到主线程初始化SDK
                        runBlocking(Dispatchers.Main) {
                            initWithAuthToken(token.authToken, token.sceneCode)
                        }
                    }

                    result.exceptionOrNull()?.let { e ->
                        runBlocking(Dispatchers.Main) {
                            callback.onError("-1", "获取配置失败：${e.message}")
                        }
                    }

                } catch (e: Exception) {
                    runBlocking(Dispatchers.Main) {
                        callback.onError("-1", "获取配置异常：${e.message}")
                    }
                }
            }

        } catch (e: Exception) {
            // This catch covers only failures before the coroutine is launched; failures inside
            // the coroutine are reported by its own catch.
            callback.onError("-1", "初始化失败：${e.message}")
        }
    }

    /**
     * 使用AuthToken初始化SDK
     */
    private fun initWithAuthToken(authToken: String, sceneCode: String) {
        // 设置日志开关
        AlicomFusionLog.setLogEnable(false)

        // 创建融合认证业务实例
        fusionBusiness = AlicomFusionBusiness()
        isInitialized = false

        // 创建 authToken 对象
        val authTokenObj = AlicomFusionAuthToken().apply {
            // Every call makes a new business object and does not destroy the old one;
            // startSmsLogin destroys it first. isInitialized stays false until the new business
            // reports token-auth success.
            setAuthToken(authToken)
        }

        // 调用初始化方法
        fusionBusiness?.initWithToken(context, sceneCode, authTokenObj)

        // 设置认证回调
        fusionBusiness?.setAlicomFusionAuthCallBack(
            AuthTokenCallback(authToken, this)
        )
    }

    /**
     * 启动登录认证
     */
    fun startOneKeyLogin(activity: Activity) {
        // Both checks report code "-1" through authCallback; with no callback stored, the failure
        // is silent.
        if (!isInitialized) {
            authCallback?.onError("-1", "SDK 未初始化完成")
            return
        }

        val business = fusionBusiness
        if (business == null) {
            authCallback?.onError("-1", "SDK 未准备好")
            return
        }

        // The try covers only exceptions thrown while starting. Later page events arrive through
        // OneKeyLoginUiCallback and AuthTokenCallback.
        try {
            // 启动登录场景，界面样式由UI回调设置
            business.startSceneWithTemplateId(activity, SCENE_ID_LOGIN, OneKeyLoginUiCallback(this))

        } catch (e: Exception) {
            authCallback?.onError("-1", "启动失败：${e.message}")
        }
    }

    /**
     * 停止一键登录页面
     */
    fun stopOneKeyLogin() {
        // Stops only the login scene id. Exceptions are swallowed, so this can be called whatever
        // the current state is.
        try {
            fusionBusiness?.stopSceneWithTemplateId(SCENE_ID_LOGIN)
        } catch (e: Exception) {
            // 忽略错误
        }
    }

    /**
     * 启动换绑认证
     * @param activity 当前Activity
     */
    fun startChangePhoneAuth(activity: Activity) {
        if (!isInitialized) {
            authCallback?.onError("-1", "SDK 未初始化完成")
            return
        }

        val business = fusionBusiness
        if (business == null) {
            authCallback?.onError("-1", "SDK 未准备好")
            return
        }

        // Uses the change-phone scene id with ChangePhoneUiCallback. Verification results still
        // arrive through the AuthTokenCallback registered at initialisation.
        try {
            // 启动换绑场景
            business.startSceneWithTemplateId(activity, SCENE_ID_CHANGE_PHONE, ChangePhoneUiCallback(this))

        } catch (e: Exception) {
            authCallback?.onError("-1", "启动失败：${e.message}")
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // The companion token cache is not cleared, so a later init can re-initialise from it
        // while the token is still fresh.
        fusionBusiness?.destory()
        fusionBusiness = null
        authCallback = null
        isInitialized = false
    }

    /**
     * 开启短信登录
     */
    fun startSmsLogin(activity: Activity) {
        // The order matters: stop the login scene, destroy the business, then build a new one from
        // the cached token and scene code. The new business keeps isInitialized false until its
        // token auth succeeds.
        if (!isInitialized) {
            authCallback?.onError("-1", "SDK 未初始化完成")
            return
        }

        fusionBusiness?.stopSceneWithTemplateId(SCENE_ID_LOGIN)
        fusionBusiness?.destory()

        // If either cached value is null, nothing is re-initialised and no delayed task is posted,
        // and the destroyed business stays in fusionBusiness.
        cachedSceneCode?.let { sceneCode ->
            cachedAuthToken?.let { token ->
                initWithAuthToken(token, sceneCode)
                // A fixed 1000 ms delay on the main thread. When it fires, isInitialized tells
                // whether the re-init's token auth has succeeded.
                Handler(Looper.getMainLooper()).postDelayed(MultiTaskRunnable(5, this, activity), 1000)
            }
        }
    }

    /**
     * 打开文章 WebView
     * 使用Dialog形式显示
     */
    internal fun openArticleWebView(context: Context, slug: String, title: String) {
        try {
            // Any exception thrown before the coroutine is launched, from building the dialog to
            // dialog.show(), falls back to ArticleDetailActivity with the same slug and title.
            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(R.layout.dialog_article_webview)
            // Each lookup is used only through ?., so a layout without one of these ids skips that
            // part instead of throwing.
            val webView = dialog.findViewById<WebView>(R.id.webView)
            val btnClose = dialog.findViewById<ImageButton>(R.id.btnClose)
            val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
            val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)

            tvTitle?.text = title
            progressBar?.visibility = View.VISIBLE

            webView?.settings?.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            }

            // The close button's listener receives the dialog itself.
            btnClose?.setOnClickListener(MultiClickListener(5, dialog))

            dialog.show()

            // The article is fetched on IO after the dialog is shown. The progress bar stays
            // visible until one of the four outcome branches hides it on the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val client = OkHttpClient()
                    val articleUrl = "https://app.example/api/v1/article/detail?slug=$slug"
                    val request = Request.Builder().url(articleUrl).get().build()

                    // use closes the response after the body is read. A null body, an API code
                    // other than 200, null data or any exception each hide the progress bar and
                    // show a toast.
                    client.newCall(request).execute().use { response ->
                        val body = response.body?.string()
                        if (body != null) {
                            val gson = Gson()
                            // code is a field in the JSON body, separate from the HTTP status,
                            // which is not checked here.
                            val apiResponse = gson.fromJson(body, ApiResponse::class.java)
                            if (apiResponse.code == 200 && apiResponse.data != null) {
                                // data is deserialised as an untyped value, so it is serialised
                                // back to JSON and parsed again to get a typed ArticleDetail.
                                val article = gson.fromJson(
                                    gson.toJson(apiResponse.data),
                                    ArticleDetail::class.java
                                )
                                val html = buildArticleHtml(article)
                                CoroutineScope(Dispatchers.Main).launch {
                                    progressBar?.visibility = View.GONE
                                    // Both the base URL and the history URL are null, and the HTML
                                    // string is passed as UTF-8 text.
                                    webView?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                                }
                            } else {
                                CoroutineScope(Dispatchers.Main).launch {
                                    progressBar?.visibility = View.GONE
                                    Toast.makeText(context, "加载文章失败: ${apiResponse.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            CoroutineScope(Dispatchers.Main).launch {
                                progressBar?.visibility = View.GONE
                                Toast.makeText(context, "加载文章失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    CoroutineScope(Dispatchers.Main).launch {
                        progressBar?.visibility = View.GONE
                        Toast.makeText(context, "加载文章失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            // Dialog创建失败，回退到Activity
            ArticleDetailActivity.start(context, slug, title)
        }
    }

    /**
     * 构建文章 HTML
     */
    private fun buildArticleHtml(article: ArticleDetail): String {
        // article.content is inserted unescaped into the body, so it must already be HTML. The
        // stylesheet colours match the dark theme of the login pages.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    * {
                        margin: 0;
                        padding: 0;
                        box-sizing: border-box;
                    }
                    body {
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif;
                        line-height: 1.8;
                        color: #a0b0c0;
                        background-color: #1a2a3a;
                        padding: 20px 16px;
                        font-size: 15px;
                        min-height: 100vh;
                    }
                    /* 隐藏文章内容的第一个 h1 标题，因为导航栏已经显示了 */
                    h1:first-of-type {
                        display: none;
                    }
                    h1, h2, h3, h4, h5, h6 {
                        color: #f5f5f0;
                        margin-top: 24px;
                        margin-bottom: 12px;
                        font-weight: bold;
                    }
                    h2 { font-size: 18px; }
                    h3 { font-size: 16px; }
                    h4 { font-size: 15px; }
                    p {
                        margin-bottom: 12px;
                        text-align: justify;
                        color: #a0b0c0;
                    }
                    ul, ol {
                        padding-left: 20px;
                        margin-bottom: 12px;
                        color: #a0b0c0;
                    }
                    li {
                        margin-bottom: 8px;
                    }
                    a {
                        color: #7fb8d0;
                        text-decoration: none;
                    }
                    a:hover {
                        color: #9fd8e8;
                    }
                    strong, b {
                        color: #f5f5f0;
                        font-weight: bold;
                    }
                    img {
                        max-width: 100%;
                        height: auto;
                        border-radius: 8px;
                        margin: 12px 0;
                    }
                    blockquote {
                        border-left: 3px solid #7fb8d0;
                        padding-left: 12px;
                        margin: 12px 0;
                        color: #a0b0c0;
                    }
                    code {
                        background-color: #2d3f4f;
                        padding: 2px 6px;
                        border-radius: 4px;
                        font-family: 'Courier New', monospace;
                        font-size: 13px;
                        color: #9fd8e8;
                    }
                    pre {
                        background-color: #2d3f4f;
                        padding: 12px;
                        border-radius: 8px;
                        overflow-x: auto;
                        margin: 12px 0;
                    }
                    pre code {
                        background-color: transparent;
                        padding: 0;
                    }
                    table {
                        width: 100%;
                        border-collapse: collapse;
                        margin: 12px 0;
                    }
                    th, td {
                        border: 1px solid #2d3f4f;
                        padding: 8px 12px;
                        text-align: left;
                    }
                    th {
                        background-color: #2d3f4f;
                        color: #f5f5f0;
                    }
                    td {
                        color: #a0b0c0;
                    }
                </style>
            </head>
            <body>
                ${article.content}
            </body>
            </html>
        """.trimIndent()
    }

}
