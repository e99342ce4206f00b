/*
 * Builds the AuthUIConfig for the one-key login page: dark status and navigation bars with white
 * text, a white 24-size number, a login button of height 50 with side margins of 40, and a green
 * switch-account link. It also sets the two agreement links placed between the privacy prefix and
 * suffix texts, and hides the logo. Each call creates a new config, which can be passed to
 * AliAuthManager.oneKeyLogin as uiConfig.
 */
package com.evtefen.cord

import android.content.Context
import android.graphics.Color
import com.mobile.auth.gatewayauth.AuthUIConfig

/**
 * 阿里云一键登录UI配置
 */
object AliAuthUIConfig {

    /**
     * 获取默认配置
     */
    fun getDefaultConfig(context: Context): AuthUIConfig {
        return AuthUIConfig.Builder()
            // 状态栏
            .setStatusBarColor(Color.parseColor("#1A1A2E"))
            .setLightColor(true)

            // 导航栏
            .setNavColor(Color.parseColor("#1A1A2E"))
            .setNavText("一键登录")
            .setNavTextColor(Color.parseColor("#FFFFFF"))
            .setNavReturnHidden(true)  // 隐藏返回按钮

            // 号码栏
            .setNumberColor(Color.parseColor("#FFFFFF"))
            .setNumberSize(24)

            // 登录按钮
            .setLogBtnText("本机号码一键登录")
            .setLogBtnTextColor(Color.parseColor("#FFFFFF"))
            .setLogBtnHeight(50)
            .setLogBtnMarginLeftAndRight(40)

            // 切换按钮
            .setSwitchAccText("其他方式登录")
            .setSwitchAccTextColor(Color.parseColor("#10B981"))

            // 协议栏
            .setAppPrivacyOne("用户协议", "https://www.example.com/user-agreement")
            .setAppPrivacyTwo("隐私政策", "https://www.example.com/privacy-policy")
            .setPrivacyBefore("登录即同意")
            .setPrivacyEnd("并使用本机号码登录")

            // 隐藏Logo
            .setLogoHidden(true)

            .create()
    }
}
