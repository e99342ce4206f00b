/*
 * Styles the phone-number verification page that opens when the change-phone scene starts, and
 * routes clicks on that page back into FusionAuthManager. The SDK passes a model to
 * onPhoneNumberVerifyUICustomView. Its builder receives navigation, status bar, button,
 * switch-account, agreement-link and centred-dialog settings, and the final step attaches a
 * listener that forwards each click to handleUiClick. Three setters are reached by reflection, and
 * a failed lookup or call is swallowed so the other settings still apply. The two SMS hooks do
 * nothing, so those pages keep the SDK's defaults.
 */
package com.evtefen.cord

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView

/**
 * UI回调 - 换绑页面（参照登录页面样式）
 */
class ChangePhoneUiCallback(private val manager: FusionAuthManager) : AlicomFusionAuthUICallBack {

    companion object {
        /**
         * Shared by the navigation bar and the status bar so both have the same colour.
         */
        private const val BACKGROUND_COLOR = "#1a2a3a"

        /**
         * 处理点击事件
         */
        fun handleUiClick(
            manager: FusionAuthManager,
            openType: String?,
            context: Context?,
            url: String?
        ) {
            // Only three click types are handled; anything else, including null, is ignored. The
            // close case destroys the business but leaves fusionBusiness referenced and
            // isInitialized unchanged, unlike the teardown in AuthTokenCallback.
            when (openType) {
                "700000" -> {
                    // 点击关闭按钮，关闭认证页面
                    manager.fusionBusiness?.destory()
                }
                "700001" -> {
                    // 点击切换到短信登录
                    manager.authCallback?.onSwitchToSms()
                }
                "700004" -> {
                    // 点击隐私政策/用户协议，使用 WebView 打开
                    // 从 URL 判断是用户协议还是隐私政策，传正确的 slug
                    when {
                        // The slug is chosen by a substring match on the clicked URL, checking
                        // user-agreement first. A URL that matches neither opens nothing. The
                        // dialog uses manager.context, which is the application context, not the
                        // context argument supplied by the SDK.
                        url?.contains("user-agreement") == true -> {
                            manager.openArticleWebView(manager.context, "user-agreement", "用户协议")
                        }
                        url?.contains("privacy-policy") == true -> {
                            manager.openArticleWebView(manager.context, "privacy-policy", "隐私政策")
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun onPhoneNumberVerifyUICustomView(
        templateId: String?,
        nodeId: String?,
        fusionNumberAuthModel: FusionNumberAuthModel?
    ) {
        // 自定义一键登录UI样式 - 参照登录页面
        if (fusionNumberAuthModel == null) {
            return
        }

        // An exception from any builder call skips all later setters and the click listener.
        // Settings applied before the throw stay in effect.
        try {
            val builder = fusionNumberAuthModel.builder ?: return
            // Read only by the dialog size setters at the end of this block.
            val dialogWidth = 720
            val dialogHeight = 940

            // ===== 界面类型 =====
            // 换绑页面
            builder.setNavText("验证新手机号")

            // ===== 导航栏区域 =====
            builder.setNavTextColor(Color.parseColor("#f5f5f0"))  // 导航栏标题颜色
            builder.setNavColor(Color.parseColor(BACKGROUND_COLOR))  // 导航栏背景色

            // 返回按钮
            builder.setNavReturnHidden(false)  // 显示返回按钮
            // getMethod throws when no public method with this name and a boolean parameter
            // exists. The catch absorbs that, so styling continues without left alignment.
            try {
                val method = builder.javaClass.getMethod(
                    "setNavReturnAlignLeft",
                    Boolean::class.java
                )
                method?.invoke(builder, true)  // 返回按钮居左对齐
            } catch (e: Exception) {
                // 忽略
            }

            // ===== 状态栏 =====
            builder.setStatusBarColor(Color.parseColor(BACKGROUND_COLOR))
            builder.setLightColor(true)  // 状态栏字体白色

            // ===== 页面背景颜色 =====
            try {
                // Int::class.javaPrimitiveType selects an int parameter, which matches the colour
                // int returned by Color.parseColor.
                val method = builder.javaClass.getMethod(
                    "setPageBackgroundColor",
                    Int::class.javaPrimitiveType
                )
                method?.invoke(builder, Color.parseColor("#0d1b2a"))
            } catch (e: Exception) {
                // 忽略
            }

            // ===== 手机号码 =====
            builder.setNumberColor(Color.parseColor("#000000"))

            // ===== 登录按钮 =====
            builder.setLogBtnText("验证新手机号")
            builder.setLogBtnTextColor(Color.parseColor("#f5f5f0"))
            // Height 56 and side margin 20 are the same values the one-key login page uses, so the
            // two pages line up.
            builder.setLogBtnHeight(56)
            builder.setLogBtnMarginLeftAndRight(20)

            // ===== 切换账号文字 =====
            builder.setSwitchAccText("其他号码验证")
            builder.setSwitchAccTextColor(Color.parseColor("#7fb8d0"))  // 与登录一致
            builder.setSwitchOffsetY_B(200)
            // Like the other reflective calls, a builder without hiddenSwtichLogin makes getMethod
            // throw, and this step is then skipped.
            try {
                val method =
                    builder.javaClass.getMethod("hiddenSwtichLogin", Boolean::class.java)
                method?.invoke(builder, true)
            } catch (e: Exception) {
                // 忽略
            }

            // ===== Slogan（标语）- 不显示 =====
            builder.setSloganHidden(true)

            // ===== 移除应用图标 =====
            builder.setLogoHidden(true)

            // ===== 协议区域（隐私协议）=====
            // 不显示前面的文字部分
            builder.setPrivacyBefore("")
            // Both surrounding texts are empty, so the agreement line has no extra wording around
            // the links set next.
            builder.setPrivacyEnd("")

            // 设置两个可点击协议：用户协议和隐私政策
            // 用户协议固定 URL: /article/user-agreement
            // 隐私政策固定 URL: /article/privacy-policy
            builder.setAppPrivacyOne(
                "用户协议",
                "https://app.example/article/user-agreement"
            )
            // Both URLs must keep their user-agreement and privacy-policy path parts, because
            // handleUiClick picks the article slug by searching the clicked URL for those
            // substrings.
            builder.setAppPrivacyTwo(
                "隐私政策",
                "https://app.example/article/privacy-policy"
            )

            // 协议默认不勾选
            builder.setPrivacyState(false)

            // 隐私协议向上偏移量
            builder.setCheckBoxMarginTop(20)

            // 隐私协议文字颜色
            builder.setPrivacyOneColor(Color.parseColor("#5a9ab8"))  // 与登录一致
            builder.setPrivacyTwoColor(Color.parseColor("#5a9ab8"))  // 与登录一致
            builder.setPrivacyOperatorColor(Color.parseColor("#5a9ab8"))  // 与登录一致

            // ===== 协议弹窗 =====
            // 协议弹窗标题：用户协议与隐私政策
            builder.setPrivacyAlertBefore("验证即代表您已阅读并同意")
            builder.setPrivacyAlertEnd("")
            builder.setPrivacyAlertTitleContent("用户协议与隐私政策")

            // 协议弹窗确认按钮
            builder.setPrivacyAlertBtnContent("同意并验证")
            builder.setPrivacyAlertBtnTypeface(Typeface.DEFAULT)
            // The alert texts name verification rather than login; everything else matches the
            // one-key login page.
            builder.setPrivacyAlertBtnTextColor(Color.parseColor("#FFFFFF"))

            // 协议弹窗标题样式
            builder.setPrivacyAlertTitleTypeface(Typeface.DEFAULT)

            // 协议弹窗文字颜色
            builder.setPrivacyAlertOneColor(Color.parseColor("#5a9ab8"))
            builder.setPrivacyAlertTwoColor(Color.parseColor("#5a9ab8"))
            builder.setPrivacyAlertOperatorColor(Color.parseColor("#5a9ab8"))

            // ===== 对话框样式 =====
            // 是否在底部显示
            builder.setDialogBottom(false)
            // The dialog is centred, because setDialogBottom is false, and uses the fixed size
            // declared at the top of the try block.
            builder.setDialogWidth(dialogWidth)
            builder.setDialogHeight(dialogHeight)

            // ===== 添加UI点击按钮的回调 =====
            fusionNumberAuthModel.setUiClickListener { openType, context, url ->
                handleUiClick(manager, openType, context, url)
            }

        } catch (e: Exception) {
            // 使用默认样式
        }
    }

    /**
     * Both SMS hooks are empty. The change-phone flow's SMS pages therefore get no custom styling
     * and no click routing from this class.
     */
    override fun onSMSCodeVerifyUICustomView(
        templateId: String?,
        nodeId: String?,
        isLastSMSAuth: Boolean,
        model: AlicomFusionVerifyCodeView?
    ) {
        // 使用默认样式
    }

    override fun onSMSSendVerifyUICustomView(
        templateId: String?,
        nodeId: String?,
        model: AlicomFusionUpSMSView?,
        token: String?,
        accessToken: String?
    ) {
        // 使用默认样式
    }
}
