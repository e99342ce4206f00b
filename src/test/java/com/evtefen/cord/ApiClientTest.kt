/*
 * Calls each group of ApiClient methods against the test server and asserts the returned models
 * and the numeric codes carried by ApiException. ok() unwraps a successful Result inside
 * runBlocking, and failure() takes the exception of a failed one, so each assertion reads as one
 * expression. The server is a single shared instance. Tests that bend its token lifetimes or trial
 * settings restore them in finally blocks. signInElsewhere and expireAccessToken change the
 * server's view of this session without going through the app's own sign-in flow.
 */
package com.evtefen.cord

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each family of server calls through ApiClient, as the app makes them, against the server stand-in. */
@RunWith(CordTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One server instance is shared by all tests, so any setting changed here must be put back.
     */
    private val server = TestSupport.server

    /**
     * getOrThrow rethrows the failure, so a failing call fails the test with its own error.
     */
    private fun <T> ok(call: suspend () -> Result<T>): T = runBlocking { call().getOrThrow() }

    /**
     * The cast fails if the call succeeded (null) or failed with a non-ApiException, so this also
     * asserts the error type.
     */
    private fun failure(call: suspend () -> Result<*>): ApiException =
        runBlocking { call().exceptionOrNull() } as ApiException

    /** Signs [phone] in on another device, without touching this device's session. */
    private fun signInElsewhere(phone: String): LoginResponse {
        // The different device id and name are what make the server see a second device for the
        // same phone.
        ok { ApiClient.sendSmsCode(phone) }
        return ok { ApiClient.loginWithSmsCode(phone, TestSupport.smsCode(phone), "other-device", "Other phone") }
    }

    /** Leaves this device an access token that the server has already expired and the app sees as due. */
    private fun expireAccessToken() {
        // With the access-token lifetime at 0, the refresh below returns an access token that is
        // already expired. The refresh token it returns still follows the normal refresh lifetime.
        val ttl = server.settings.tokenTtlSeconds
        server.settings.tokenTtlSeconds = 0
        try {
            val stale = ok { ApiClient.refreshToken(TokenManager.getRefreshToken()!!, TokenManager.getDeviceId(app)) }
            // Saving with an expiry of 0 makes the app treat the token as due, so its next account
            // call refreshes first.
            TokenManager.saveTokens(stale.accessToken, stale.refreshToken, 0)
        } finally {
            // The lifetime is restored even if the refresh throws, because other tests use the
            // same server.
            server.settings.tokenTtlSeconds = ttl
        }
    }

    @Test
    fun smsCodeSignsInAndCreatesTheAccount() {
        val phone = TestSupport.newPhone()
        assertTrue(ok { ApiClient.sendSmsCode(phone) }.expireIn > 0)
        val deviceId = TokenManager.getDeviceId(app)
        val code = TestSupport.smsCode(phone)
        // This picks a code sure to differ from the real one: 000000, or 111111 when 000000
        // happens to be the real code.
        val wrong = if (code == "000000") "111111" else "000000"
        // A wrong SMS code fails with 1003 and does not sign in.
        assertEquals(1003, failure { ApiClient.loginWithSmsCode(phone, wrong, deviceId, "Test") }.code)

        val login = ok { ApiClient.loginWithSmsCode(phone, code, deviceId, "Test") }
        assertEquals(phone, login.phone)
        assertFalse(login.hasPassword)
        // A first SMS sign-in creates the account without a password.
        assertTrue(login.userId > 0 && login.accessToken.isNotEmpty() && login.refreshToken.isNotEmpty() && login.expiresIn > 0)

        // one-key sign-in (login_type 1) with the sign-in SDK's verify token reaches the same account
        val oneKey = ok { ApiClient.verifyToken("onekey.$phone.5eed", 1, deviceId, "Test") }
        // The same userId shows that both sign-in paths resolve the phone to one account.
        assertEquals(login.userId, oneKey.userId)
        assertEquals(server.settings.aliyunSceneCode, ok { ApiClient.getAliyunAuthToken() }.sceneCode)
    }

    @Test
    fun dueTokenIsRefreshedAndExpiredSessionEnds() {
        val login = TestSupport.signIn(app)
        TokenManager.saveTokens(login.accessToken, login.refreshToken, 60) // due within the refresh margin
        // The call succeeds for the same account after swapping in a new access token first.
        assertEquals(login.phone, ok { ApiClient.getUserInfo() }.phone)
        val refreshed = TokenManager.getAccessToken()
        assertNotEquals(login.accessToken, refreshed)
        ok { ApiClient.getUserInfo() }
        assertEquals(refreshed, TokenManager.getAccessToken()) // the new expiry is stored: no second refresh

        val ttl = server.settings.refreshTtlSeconds
        // With a refresh lifetime of 0, the refresh token from the next sign-in is already
        // expired, so the refresh itself fails.
        server.settings.refreshTtlSeconds = 0
        try {
            val expiring = TestSupport.signIn(app)
            TokenManager.saveTokens(expiring.accessToken, expiring.refreshToken, 0)
            // A failed refresh ends the session, and the call reports 401 with the login-expired
            // message.
            val e = failure { ApiClient.getUserInfo() }
            assertEquals(401, e.code)
            assertEquals("登录已过期，请重新登录", e.message)
            // An expired session does not leave the kicked-out flag set.
            assertFalse(TokenManager.checkKickedOutStatus())
        } finally {
            server.settings.refreshTtlSeconds = ttl
        }
    }

    @Test
    fun signInOnAnotherDeviceKicksThisOneOut() {
        // A live activity is needed so the test can watch the app close it and route to sign-in.
        val screen = Robolectric.buildActivity(OpenSourceActivity::class.java).setup().get()
        val login = TestSupport.signIn(app)
        signInElsewhere(login.phone)

        // Once the account signs in elsewhere, the old token gets 401 and the app clears its local
        // session.
        assertEquals(401, failure { ApiClient.getUserInfo() }.code)
        assertFalse(TokenManager.isLoggedIn())
        TestSupport.waitUntil { screen.isFinishing }
        assertEquals("您的账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertFalse(TokenManager.checkKickedOutStatus())
    }

    @Test
    fun kickedOutSessionWhoseTokenIsDueFailsTheRefreshWith4011() {
        val screen = Robolectric.buildActivity(OpenSourceActivity::class.java).setup().get()
        val login = TestSupport.signIn(app)
        signInElsewhere(login.phone)
        // The token is also due, so the app refreshes first and the server refuses that refresh
        // with 4011 instead of plain 401. The session still ends and the screen redirects.
        TokenManager.saveTokens(login.accessToken, login.refreshToken, 0)

        assertEquals(4011, failure { ApiClient.getVipStatus() }.code)
        assertFalse(TokenManager.isLoggedIn())
        TestSupport.waitUntil { screen.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    @Test
    fun userInfoProfileAndAvatar() {
        val login = TestSupport.signIn(app)
        val info = ok { ApiClient.getUserInfo() }
        assertEquals(login.userId, info.userId)
        assertNotNull(info.createdAt)

        val image = File.createTempFile("avatar", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
        val avatar = ok { ApiClient.uploadAvatar(image) }
        val updated = ok { ApiClient.updateUserInfo("虫草猎人", avatar) }
        assertEquals("虫草猎人" to avatar, updated.nickname to updated.avatar)
        assertEquals("虫草猎人", ok { ApiClient.getUserInfo() }.nickname)
        // the avatar is served back where UserCenterActivity loads it
        val served = ApiClient.client.newCall(Request.Builder().url("https://cord.example$avatar").build()).execute()
        // The served bytes equal the file's bytes, so the upload is stored and returned unchanged.
        assertTrue(served.body!!.bytes().contentEquals(image.readBytes()))
    }

    @Test
    fun passwordIsSetChangedAndUsedToSignIn() {
        val login = TestSupport.signIn(app)
        ok { ApiClient.changePassword(null, "abc123") }
        assertTrue(ok { ApiClient.getUserInfo() }.hasPassword)
        // A current password that does not match fails with 1008.
        assertEquals(1008, failure { ApiClient.changePassword("wrong1", "abc456") }.code)
        ok { ApiClient.changePassword("abc123", "abc456") }

        val deviceId = TokenManager.getDeviceId(app)
        // After the change, the old password no longer signs in and fails with 1010.
        assertEquals(1010, failure { ApiClient.loginWithPassword(login.phone, "abc123", deviceId, "Test") }.code)
        val again = ok { ApiClient.loginWithPassword(login.phone, "abc456", deviceId, "Test") }
        assertTrue(again.userId == login.userId && again.hasPassword)
    }

    @Test
    fun phoneIsChangedWithTheSdkVerifyToken() {
        TestSupport.signIn(app)
        val newPhone = TestSupport.newPhone()
        // The server takes the phone from the verify token, so the new number comes back both from
        // changePhone and from getUserInfo.
        assertEquals(newPhone, ok { ApiClient.changePhone("onekey.$newPhone.a1b2") })
        assertEquals(newPhone, ok { ApiClient.getUserInfo() }.phone)

        // A token the server cannot read fails with 1005, and a number bound to another account
        // fails with 1009.
        assertEquals(1005, failure { ApiClient.changePhone("not-a-verify-token") }.code)
        val taken = signInElsewhere(TestSupport.newPhone()).phone
        assertEquals(1009, failure { ApiClient.changePhone("onekey.$taken.c3d4") }.code)
    }

    @Test
    fun deactivationIsRequestedShownAndCancelled() {
        TestSupport.signIn(app)
        assertFalse(ok { ApiClient.getDeactivationStatus() }.hasRequest)
        assertNotNull(ok { ApiClient.requestDeactivation("不再使用") }.scheduledAt)
        val pending = ok { ApiClient.getDeactivationStatus() }
        assertTrue(pending.hasRequest && pending.status == 0 && pending.reason == "不再使用")
        // A second request while one is pending fails with 1011.
        assertEquals(1011, failure { ApiClient.requestDeactivation(null) }.code)

        ok { ApiClient.cancelDeactivation() }
        // Cancelling keeps the record with status 1, so a second cancel finds nothing pending and
        // fails with 1012.
        assertEquals(1, ok { ApiClient.getDeactivationStatus() }.status)
        assertEquals(1012, failure { ApiClient.cancelDeactivation() }.code)
    }

    @Test
    fun feedbackIsSubmittedAndListed() {
        TestSupport.signIn(app)
        expireAccessToken() // feedback refreshes a due token like the other account calls
        val sent = ok { ApiClient.submitFeedback("识别不准", "在阴天时识别结果不稳定。", "13800000000") }
        // New feedback starts at status 0, and the list below shows it without a reply.
        assertEquals(0, sent.status)
        expireAccessToken()
        val list = ok { ApiClient.getFeedbackList() }
        // The account is freshly created, so its list holds only this one feedback.
        assertEquals(1, list.total)
        assertEquals(sent.feedbackId to "识别不准", list.list[0].feedbackId to list.list[0].title)
        assertNull(list.list[0].reply)
    }

    @Test
    fun personalInfoCountsTheLoggedUsages() {
        TestSupport.signIn(app)
        // Two logs of the same scenario are merged into one entry with count 2.
        repeat(2) { ok { ApiClient.logPersonalInfoUsage("avatar", "头像上传") } }
        ok { ApiClient.logPersonalInfoUsage("device_model", "应用性能优化", mapOf("model" to "Pixel 9", "os_version" to "Android 15")) }

        assertEquals(listOf(UsageScenario("头像上传", 2)), ok { ApiClient.getPersonalInfoDetail("avatar", "week") }.scenarios)
        val device = ok { ApiClient.getPersonalInfoDetail("device_model", "month") }
        // The detail's content carries the model value passed in the extra map.
        assertEquals("Pixel 9" to listOf(UsageScenario("应用性能优化", 1)), device.content to device.scenarios)
        val overview = ok { ApiClient.getPersonalInfoOverview("year") }
        assertEquals(2, overview.avatar!!.scenarios.single().count)
        // A type that was never logged still appears in the overview, with an empty scenario list.
        assertTrue(overview.name!!.scenarios.isEmpty())

        // The export request also refreshes a due token before it runs.
        expireAccessToken()
        val export = ok { ApiClient.requestPersonalInfoDownload("me@example.com") }
        assertTrue(export.email == "me@example.com" && export.message.contains("me@example.com"))
    }

    @Test
    fun vipPricesStatusOrderAndUnpaidPayQuery() {
        TestSupport.signIn(app)
        val prices = ok { ApiClient.getVipPrices() }
        assertEquals(server.settings.monthPrice to server.settings.yearPrice, prices.monthPrice to prices.yearPrice)
        val trial = ok { ApiClient.getVipStatus() }
        // A new account starts in its trial, with the number of days set in the server's settings.
        assertTrue(trial.isTrial && !trial.isVip && trial.remainingDays == server.settings.trialDays)

        val order = ok { ApiClient.createVipOrder(2, "lspay") }
        // Order type 2 is charged at the year price, compared to within 0.001.
        assertEquals(server.settings.yearPrice, order.amount, 0.001)
        assertTrue((order.payParams!!.payData!!.payInfo as String).startsWith("http"))
        val query = ok { ApiClient.queryPayOrder(order.orderNo) }
        // Nothing has been paid, so both order queries report status 0 and the account stays
        // non-VIP.
        assertEquals(order.orderNo to 0, query.orderNo to query.payStatus)
        assertEquals(0, ok { ApiClient.getVipOrderStatus(order.orderNo) }.status)
        assertFalse(ok { ApiClient.getVipStatus() }.isVip)
    }

    @Test
    fun pushRegistrationAndConfig() {
        TestSupport.signIn(app)
        val deviceId = TokenManager.getDeviceId(app)
        assertEquals(server.settings.oppoAppKey, ok { ApiClient.getPushConfig() }.oppoConfig!!.appKey)
        ok { ApiClient.registerPushToken(deviceId, "reg-$deviceId", "oppo", appVersion = "1.0.0") }
        // Registration and removal are checked through the server's log lines.
        assertTrue(server.log().any { it.contains("push token registered: device $deviceId") && it.contains("reg-$deviceId") })
        ok { ApiClient.unregisterPushToken(deviceId) }
        assertTrue(server.log().any { it.endsWith("push token unregistered: device $deviceId") })
    }

    @Test
    fun versionCheckAndLog() {
        val deviceId = TokenManager.getDeviceId(app)
        val latest = server.settings.latestVersionCode
        // A version code one below the latest yields an update to exactly the latest. Sending the
        // latest code back yields no update.
        val update = ok { ApiClient.checkVersionUpdate("0.9.0", latest - 1, "official", deviceId) }
        assertTrue(update.hasUpdate && update.versionCode == latest && update.fileSizeText.isNotEmpty())
        assertFalse(ok { ApiClient.checkVersionUpdate(update.versionName, latest, "official", deviceId) }.hasUpdate)

        ok { ApiClient.reportVersionCheckLog(VersionLogRequest(currentVersion = "0.9.0", channel = "official", deviceId = deviceId, hasUpdate = true, userChoseUpdate = false, skipped = true)) }
        // The log request is sent as JSON, so its skipped flag shows in the server log as
        // "skipped":true.
        assertTrue(server.log().any { it.contains("version check log") && it.contains(deviceId) && it.contains("\"skipped\":true") })
    }

    @Test
    fun articlesByCategoryAndDetail() {
        assertTrue(ok { ApiClient.getArticleCategories() }.size >= 2)
        val help = ok { ApiClient.getArticles("help", 1, 50) }.list
        assertTrue(help.isNotEmpty() && help.all { it.slug.isNotEmpty() && it.title.isNotEmpty() })
        // An article's content contains its own title, and an unknown slug fails with HTTP 404.
        assertTrue(ok { ApiClient.getArticleDetail(help[0].slug) }.content.contains(help[0].title))
        assertEquals(404, failure { ApiClient.getArticleDetail("no-such-article") }.code)
    }
}
