/*
 * Covers the sign-in screen's three ways in (one-key SIM sign-in, SMS code, and account password)
 * and their refusals. It also covers the pending-deactivation prompt, signing out, being signed
 * out by a sign-in elsewhere, and the agreement links. Results are read from the latest toast,
 * from TokenManager and from the next started intent, usually after waitUntil, because the calls
 * to TestSupport.server finish asynchronously. The system property cord.sim.phone decides whether
 * a SIM number is present, and PrivacyPolicyManager's consent decides whether one-key sign-in may
 * start.
 */
package com.evtefen.cord

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.evtefen.cord.TestSupport.newPhone
import com.evtefen.cord.TestSupport.server
import com.evtefen.cord.TestSupport.smsCode
import com.evtefen.cord.TestSupport.waitUntil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(CordTestRunner::class)
class LoginActivityTest {

    /**
     * A getter, so each access returns the application of the test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Null until a toast has been shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * peekNextStartedActivity leaves the intent in place, so waitUntil can poll it repeatedly and
     * the assertions can read it again afterwards.
     */
    private fun Activity.started(): Intent? = shadowOf(this).peekNextStartedActivity()

    /**
     * Success means three things: MainNewActivity was started, the latest toast is the expected
     * one, and the sign-in screen is finishing.
     */
    private fun awaitHome(activity: LoginActivity, toast: String = "登录成功") {
        waitUntil { activity.started()?.component?.className == MainNewActivity::class.java.name }
        assertEquals(toast, toast())
        assertTrue(activity.isFinishing)
    }

    /**
     * Refusal means three things: the given toast, no session in TokenManager, and no activity
     * started.
     */
    private fun awaitRefusal(activity: LoginActivity, message: String) {
        waitUntil { toast() == message }
        assertFalse(TokenManager.isLoggedIn())
        assertNull(activity.started())
    }

    private fun sendCodeAndSignIn(activity: LoginActivity, phone: String) {
        activity.type(R.id.etPhone, phone)
        // Resets toasts so that the wait below cannot be satisfied by the "验证码已发送" toast of an
        // earlier call. The deactivation test signs in twice with the same phone.
        ShadowToast.reset()
        activity.click(R.id.btnGetVerifyCode)
        waitUntil { toast() == "验证码已发送" }
        activity.type(R.id.etVerifyCode, smsCode(phone))
        activity.click(R.id.btnLogin)
    }

    /**
     * The property is cleared in finally, so a failing block still leaves the next test with no
     * SIM number.
     */
    private fun <T> withSim(phone: String, block: () -> T): T {
        System.setProperty("cord.sim.phone", phone)
        try {
            return block()
        } finally {
            System.clearProperty("cord.sim.phone")
        }
    }

    /**
     * Waits for a showing dialog with this exact title. An earlier dialog may still be the latest
     * when the wait starts.
     */
    private fun latestCommonDialog(title: String): Dialog {
        waitUntil {
            val dialog = ShadowDialog.getLatestDialog()
            dialog?.isShowing == true && dialog.findViewById<TextView>(R.id.tvDialogTitle)?.text?.toString() == title
        }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun oneKeySignInWithTheSimNumberEntersHome() {
        // Consent is stored before launch, because the screen checks it when it starts.
        PrivacyPolicyManager.getInstance(app).setPrivacyAgreed(true)
        val phone = newPhone()
        withSim(phone) {
            val activity = launch()
            // One-key sign-in is clicked only after the screen reports its SDK ready. The other
            // test shows that an earlier click gets the "初始化中" toast.
            waitUntil { activity.isSdkInitialized }
            activity.click(R.id.btnOneKeyLogin)
            awaitHome(activity)
        }
        assertEquals(phone, TokenManager.getPhone())
        // The server log shows that the one-key token was verified at the auth endpoint with a 200
        // answer.
        assertTrue(server.log().any { it.contains("POST auth-server.example/api/v1/auth/verify -> 200") })
    }

    @Test
    fun oneKeySignInNeedsConsentAndASim() {
        // Without consent, the screen refuses at start, and a click then only gets the
        // still-initializing toast.
        val refused = launch()
        waitUntil { toast() == "登录失败: 请先同意隐私政策后再使用此功能" }
        refused.click(R.id.btnOneKeyLogin)
        assertEquals("登录服务初始化中，请稍候...", toast())

        PrivacyPolicyManager.getInstance(app).setPrivacyAgreed(true)
        val noSim = launch()
        waitUntil { noSim.isSdkInitialized }
        noSim.click(R.id.btnOneKeyLogin)
        awaitRefusal(noSim, "登录失败: 未检测到SIM卡")
        // The same screen, after the no-SIM refusal, now has a SIM number, and one more click
        // signs in.
        withSim(newPhone()) { // a tap after the failure starts a new attempt
            noSim.click(R.id.btnOneKeyLogin)
            awaitHome(noSim)
        }
    }

    @Test
    fun switchingToSmsLoginWaitsForTheNewTokenAuth() {
        PrivacyPolicyManager.getInstance(app).setPrivacyAgreed(true)
        withSim(newPhone()) {
            val activity = launch()
            waitUntil { activity.isSdkInitialized }
            val manager = FusionAuthManager.getInstance(app)
            manager.startSmsLogin(activity)
            // The delayed start fires before the re-init's token auth reports (a re-init slower than 1 s).
            FusionAuthManager.startSmsLoginAfterInit(manager, activity)
            // The early start fails with the SDK initialization message, and no session is
            // created.
            awaitRefusal(activity, "登录失败: SDK 初始化失败")
        }
    }

    @Test
    fun smsCodeSignInCountsDownThenEntersHomeWithVipStatusAndPush() {
        val phone = newPhone()
        val activity = launch()
        activity.type(R.id.etPhone, phone)
        activity.click(R.id.btnGetVerifyCode)
        waitUntil { toast() == "验证码已发送" }
        val send = activity.findViewById<TextView>(R.id.btnGetVerifyCode)
        // Right after sending, the button shows 60s and is disabled. Advancing the looper 60
        // seconds brings back "获取验证码" and enables it again.
        assertEquals("60s", send.text.toString())
        assertFalse(send.isEnabled)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals("获取验证码", send.text.toString())
        assertTrue(send.isEnabled)

        activity.type(R.id.etVerifyCode, smsCode(phone))
        activity.click(R.id.btnLogin)
        awaitHome(activity)
        assertEquals(phone, TokenManager.getPhone())
        // The sign-in answer has vip_level 0; the trial comes only from /vip/status.
        assertEquals(DetectionPermissionStatus.FREE_TRIAL(7), TokenManager.getDetectionPermissionStatus())
        val device = TokenManager.getDeviceId(app)
        // Push registration is logged with this device's id after sign-in, so the test waits for
        // that line.
        waitUntil { server.log().any { it.contains("push token registered: device $device") } }
    }

    @Test
    fun smsCodeSignInRefusesBadInput() {
        val activity = launch()
        // Ten digits are refused before any request is sent, which is why the toast can be
        // asserted without waiting.
        activity.type(R.id.etPhone, "1380013800")
        activity.click(R.id.btnGetVerifyCode)
        assertEquals("请输入正确的手机号", toast())

        val phone = newPhone()
        activity.type(R.id.etPhone, phone)
        activity.click(R.id.btnLogin)
        assertEquals("请输入验证码", toast())

        // A wrong six-digit code gets through the local checks and is refused by the server.
        activity.type(R.id.etVerifyCode, "000000")
        activity.click(R.id.btnLogin)
        awaitRefusal(activity, "登录失败：验证码错误或已过期")
    }

    /**
     * Creates an account with the given password and then drops the local session, so the test
     * starts signed out with a known phone and password.
     */
    private fun accountWithPassword(password: String): String {
        val phone = newPhone()
        TestSupport.signIn(app, phone)
        runBlocking { ApiClient.changePassword(null, password).getOrThrow() }
        TokenManager.clear()
        return phone
    }

    /**
     * The "other phone" button opens the account panel, and its text turns to "收起". Clicking it
     * again closes the panel.
     */
    private fun openAccountPanel(activity: LoginActivity, phone: String, password: String) {
        activity.click(R.id.btnOtherPhoneLogin)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutAccountLogin).visibility)
        assertEquals("收起", activity.findViewById<TextView>(R.id.btnOtherPhoneLogin).text.toString())
        activity.type(R.id.etAccount, phone)
        activity.type(R.id.etPassword, password)
    }

    @Test
    fun passwordSignInFromTheAccountPanelEntersHomeAndLogsPhoneUse() {
        val phone = accountWithPassword("abc12345")
        val activity = launch()
        openAccountPanel(activity, phone, "abc12345")
        activity.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        activity.click(R.id.btnAccountLogin)
        awaitHome(activity)
        assertEquals(phone, TokenManager.getPhone())
        // Polls the server's personal-information record for the phone until it lists an "账号登录"
        // use, since that use is recorded after sign-in rather than with it.
        waitUntil {
            runBlocking { ApiClient.getPersonalInfoDetail("phone") }.getOrThrow().scenarios.any { it.name == "账号登录" }
        }
    }

    @Test
    fun passwordSignInNeedsTheAgreementAccountAndRightPassword() {
        val phone = accountWithPassword("abc12345")
        val activity = launch()
        // The password differs from the account's, so the checks below refuse in order: the
        // agreement first, then the account blank after trimming, and finally the server with a
        // wrong-password answer.
        openAccountPanel(activity, phone, "abc12399")
        activity.click(R.id.btnAccountLogin)
        assertEquals("请先同意用户协议和隐私政策", toast())

        activity.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        activity.type(R.id.etAccount, " ")
        activity.click(R.id.btnAccountLogin)
        assertEquals("请输入账号", toast())

        activity.type(R.id.etAccount, phone)
        activity.click(R.id.btnAccountLogin)
        awaitRefusal(activity, "登录失败：手机号或密码错误")
        activity.click(R.id.btnOtherPhoneLogin) // 收起 brings the SMS sign-in back
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutSmsLogin).visibility)
    }

    @Test
    fun pendingDeactivationPromptCancelsItOrDropsTheSession() {
        val phone = newPhone()
        TestSupport.signIn(app, phone)
        // Files a deactivation request and then drops the session. The next sign-in with this
        // phone finds a pending deactivation.
        runBlocking { ApiClient.requestDeactivation("不再使用").getOrThrow() }
        TokenManager.clear()

        val declined = launch()
        sendCodeAndSignIn(declined, phone)
        // Declining the prompt throws away the sign-in, so no session stays and home is not
        // opened.
        latestCommonDialog("账号注销提醒").findViewById<Button>(R.id.btnDialogCancel).performClick()
        assertFalse(TokenManager.isLoggedIn())
        assertNull(declined.started())

        val continued = launch()
        sendCodeAndSignIn(continued, phone)
        latestCommonDialog("账号注销提醒").findViewById<Button>(R.id.btnDialogConfirm).performClick()
        awaitHome(continued, "登录成功，注销申请已取消")
        // Confirming cancels the request on the server, and the status it then reports is read
        // back as 1.
        assertEquals(1, runBlocking { ApiClient.getDeactivationStatus() }.getOrThrow().status)
        val device = TokenManager.getDeviceId(app)
        waitUntil { server.log().any { it.contains("push token registered: device $device") } }
    }

    @Test
    fun signOutFromUserCenterClearsTheSessionAndOpensLogin() {
        TestSupport.signIn(app)
        val device = TokenManager.getDeviceId(app)
        val userCenter = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        userCenter.click(R.id.btnLoginOut)
        latestCommonDialog("退出登录").findViewById<Button>(R.id.btnDialogConfirm).performClick()

        assertEquals("已退出登录", toast())
        assertFalse(TokenManager.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, userCenter.started()?.component?.className)
        // Sign-out also removes this device's push registration on the server.
        waitUntil { server.log().any { it.contains("push token unregistered: device $device") } }
    }

    @Test
    fun signInOnAnotherDeviceSignsThisOneOut() {
        val phone = newPhone()
        TestSupport.signIn(app, phone)
        // Signing in with a different device id invalidates this device's session on the server.
        // The VipActivity opened next has its calls refused.
        runBlocking {
            ApiClient.sendSmsCode(phone).getOrThrow()
            ApiClient.loginWithSmsCode(phone, smsCode(phone), "another-device", "Another phone").getOrThrow()
        }
        val screen = Robolectric.buildActivity(VipActivity::class.java).setup().get()

        waitUntil { screen.started() != null }
        assertTrue(ShadowToast.showedToast("您的账号已在其他设备登录，请重新登录"))
        assertFalse(TokenManager.isLoggedIn())
        val login = screen.started()!!
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the login screen replaces the
        // whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(screen.isFinishing)
        // Both of the screen's refused calls are handled here, not in the next test's session.
        waitUntil { screen.lifecycleScope.coroutineContext.job.children.none { it.isActive } }
    }

    @Test
    fun signingInAgainIsNotSentBackByTheOldSessionsLateRefusal() {
        TestSupport.signIn(app)
        TokenManager.setKickedOutFlag() // a late 401 of the old session, after the kick-out was handled
        TestSupport.signIn(app)
        val home = Robolectric.buildActivity(MainNewActivity::class.java).setup().get()
        // Runs everything posted to the main looper, so a reaction to the stored kicked-out flag
        // would already have happened before the checks.
        ShadowLooper.idleMainLooper()

        assertTrue(TokenManager.isLoggedIn())
        assertNull(home.started())
    }

    @Test
    fun agreementLinksOpenTheArticlesAlsoFromTheSdkPage() {
        val activity = launch()
        activity.click(R.id.tvUserAgreement)
        assertEquals("user-agreement", shadowOf(activity).nextStartedActivity.getStringExtra("slug"))
        activity.click(R.id.tvPrivacyPolicy)
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, privacy.component?.className)
        assertEquals("privacy-policy", privacy.getStringExtra("slug"))

        // The SDK's page hands its click to the application context. Robolectric lets a dialog
        // show there (a device refuses it, and the code falls back to ArticleDetailActivity).
        OneKeyLoginUiCallback.handleUiClick(FusionAuthManager.getInstance(app), "700004", app, "https://app.example/article/user-agreement")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("用户协议", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        val page = shadowOf(dialog.findViewById<WebView>(R.id.webView))
        waitUntil { page.lastLoadDataWithBaseURL?.data?.contains("欢迎使用虫草识别应用") == true }
    }
}
