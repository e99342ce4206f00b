package com.evtefen.cord

import android.content.Context
import com.evtefen.cord.server.CordServer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/** Shared by the tests: the server stand-in, fresh accounts, and waiting for the app's async work. */
object TestSupport {
    private val phones = AtomicInteger((System.nanoTime() % 1_000_000).toInt())

    /** Started once per JVM, on first use of TestSupport. */
    val server: CordServer = CordServer.start()

    /** A phone number no other test has used in this JVM. */
    fun newPhone(): String = "139" + "%08d".format(phones.incrementAndGet() % 100_000_000)

    /** The SMS code the server stand-in last sent to [phone] (its log is the SMS gateway). */
    fun smsCode(phone: String): String = server.log().mapNotNull { Regex("SMS to $phone: 验证码 (\\d{6})").find(it) }
        .lastOrNull()?.groupValues?.get(1) ?: error("no SMS sent to $phone")

    /**
     * Signs in with an SMS code through ApiClient and stores the session as the app's sign-in
     * does, VIP status from the server included. A new account is in the server's free trial.
     */
    fun signIn(context: Context, phone: String = newPhone()): LoginResponse = runBlocking {
        TokenManager.init(context)
        ApiClient.sendSmsCode(phone).getOrThrow()
        val login = ApiClient.loginWithSmsCode(phone, smsCode(phone), TokenManager.getDeviceId(context), TokenManager.getDeviceInfo()).getOrThrow()
        TokenManager.saveTokens(login.accessToken, login.refreshToken, login.expiresIn)
        TokenManager.saveUserInfo(login.userId, login.phone, login.nickname, login.avatar, login.vipLevel, login.hasPassword)
        val vip = ApiClient.getVipStatus().getOrThrow()
        TokenManager.saveVipStatus(vip.isVip, vip.isTrial, vip.vipLevel, vip.remainingDays)
        login
    }

    /** Runs the main looper while the app's background work finishes, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
        fail("condition not met within $timeoutMs ms")
    }
}
