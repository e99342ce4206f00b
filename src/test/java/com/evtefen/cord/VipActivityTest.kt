/*
 * Tests the VIP purchase screen against CordServer. Prices and status load from the server, and a
 * buy button creates an order and starts LsPayWebActivity for a result. The page's result is then
 * fed back so VipActivity can confirm the order by polling /api/v1/pay/query. Progress is followed
 * through the server's request log: a test notes its size as a mark before acting and counts only
 * later entries, which keeps earlier tests' requests out. buy() must come before payPage(), which
 * returns the page's result through the intent buy() popped. Timed behaviour is checked by
 * advancing the main looper's clock by fixed amounts.
 */
package com.evtefen.cord

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.evtefen.cord.TestSupport.server
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(CordTestRunner::class)
class VipActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The trailing space requires the logged path to end there, so a longer path with the same
     * prefix is not counted.
     */
    private fun queries(mark: Int) = server.log().drop(mark).count { "/api/v1/pay/query " in it }

    private fun signedInVipScreen(): VipActivity {
        TestSupport.signIn(app)
        return Robolectric.buildActivity(VipActivity::class.java).setup().get()
    }

    /** Clicks a buy button and waits for the pay page VipActivity opens for the new order. */
    private fun buy(vip: VipActivity, button: Int): IntentForResult {
        vip.findViewById<Button>(button).performClick()
        // peek only waits, leaving the Intent for the next line to pop.
        TestSupport.waitUntil { shadowOf(vip).peekNextStartedActivityForResult() != null }
        return shadowOf(vip).nextStartedActivityForResult
    }

    /** Opens the pay page as Android would, runs [act] on it and hands its result back to [vip]. */
    private fun payPage(vip: VipActivity, pay: IntentForResult, act: (LsPayWebActivity) -> Unit) {
        // Built from the popped intent, so the page gets the order_no, pay_url and amount that
        // VipActivity put in it.
        val page = Robolectric.buildActivity(LsPayWebActivity::class.java, pay.intent).setup().get()
        act(page)
        // A page that did not finish itself would never return its result to VipActivity.
        assertTrue(page.isFinishing)
        // Delivers the page's result code and data to VipActivity's onActivityResult for the
        // request matching this intent.
        shadowOf(vip).receiveResult(pay.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    @Test
    fun showsServerPricesCardsAndAgreement() {
        val vip = signedInVipScreen()
        // The yearly price identifies the server's values: the signed-out defaults show ¥199 and
        // the server's show ¥199.0.
        TestSupport.waitUntil { text(vip, R.id.tvYearlyPrice) == "¥199.0" }
        assertEquals("¥19.9", text(vip, R.id.tvMonthlyPrice))
        for ((id, price) in listOf(R.id.tvMonthlyOriginalPrice to "¥29.9", R.id.tvYearlyOriginalPrice to "¥299.0")) {
            val original = vip.findViewById<TextView>(id)
            assertEquals(price, original.text.toString())
            assertEquals(View.VISIBLE, original.visibility)
            assertTrue(original.paint.isStrikeThruText)
        }
        // A trial account is no member: the status line says so.
        assertEquals("当前为普通用户，开通会员后可使用识别功能", text(vip, R.id.tvStatus))

        // createdFromResId names the drawable resource each card's background was made from, which
        // is how selection is seen.
        val background = { id: Int -> shadowOf(vip.findViewById<View>(id).background).createdFromResId }
        // The yearly card is selected before any click.
        assertEquals(R.drawable.bg_card_selected, background(R.id.cardYearly))
        vip.findViewById<View>(R.id.cardMonthly).performClick()
        assertEquals(R.drawable.bg_card_selected, background(R.id.cardMonthly))
        assertEquals(R.drawable.bg_card, background(R.id.cardYearly))

        vip.findViewById<View>(R.id.tvVipAgreement).performClick()
        val article = shadowOf(vip).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, article.component?.className)
        assertEquals("vip-service-agreement", article.getStringExtra("slug"))
    }

    @Test
    fun signedOutFallsBackToDefaultPricesAndCannotOrder() {
        // The order count before acting; an equal count afterwards shows no order was created.
        val orders = server.orders().size
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        // One idle runs the pending main-thread work. The default prices must still show
        // afterwards.
        ShadowLooper.idleMainLooper()
        assertEquals("¥19.9", text(vip, R.id.tvMonthlyPrice))
        assertEquals("¥199", text(vip, R.id.tvYearlyPrice))
        assertEquals(View.GONE, vip.findViewById<View>(R.id.tvMonthlyOriginalPrice).visibility)
        assertEquals("当前为普通用户，开通会员后可使用识别功能", text(vip, R.id.tvStatus))

        vip.findViewById<Button>(R.id.btnBuyMonthly).performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "未登录" }
        assertNull(shadowOf(vip).nextStartedActivity)
        // The latest dialog is the loading one shown for the click.
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // the loading dialog is gone
        assertEquals(orders, server.orders().size)
    }

    @Test
    fun buyEndsUnpaidWhenThePageReportsFailure() {
        val vip = signedInVipScreen()
        val pay = buy(vip, R.id.btnBuyYearly)
        val mark = server.log().size // polling has not started yet

        assertEquals(LsPayWebActivity::class.java.name, pay.intent.component?.className)
        // order_no ties the Intent to the server's order record checked below.
        val no = pay.intent.getStringExtra("order_no")!!
        val order = server.order(no)!!
        assertEquals(2, order.vipType)
        assertEquals(TokenManager.getUserId(), order.userId)
        assertEquals("https://api.example/pay/page?order_no=$no", pay.intent.getStringExtra("pay_url"))
        // A delta of 0.0 requires the exact yearly amount.
        assertEquals(199.0, pay.intent.getDoubleExtra("amount", 0.0), 0.0)

        // The stand-in's pay page can only call CordPay.onPayFail(): no billing service stands behind it.
        payPage(vip, pay) { page ->
            val web = shadowOf(page.findViewById<WebView>(R.id.webView))
            assertEquals(pay.intent.getStringExtra("pay_url"), web.lastLoadedUrl)
            (web.getJavascriptInterface("CordPay") as LsPayWebActivity.PayJsInterface).onPayFail()
        }
        // The failure toast shows the page's result reached VipActivity.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "支付失败" }
        // Thirty seconds of looper time span ten 3-second poll intervals. No query after the mark
        // shows that a reported failure starts no polling.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(0, queries(mark)) // polling stopped
        assertNull(order.paidAt)
        // The new account keeps the 7-day free trial it was given at sign-in.
        assertEquals(DetectionPermissionStatus.FREE_TRIAL(7), TokenManager.getDetectionPermissionStatus())
    }

    @Test
    fun unpaidOrderIsConfirmedThenPolledEveryThreeSecondsTwentyTimes() {
        val vip = signedInVipScreen()
        val pay = buy(vip, R.id.btnBuyMonthly)
        val mark = server.log().size
        // "我已完成支付" is not trusted: VipActivity asks the server, which still says unpaid.
        payPage(vip, pay) { it.findViewById<View>(R.id.btnComplete).performClick() }
        // The complete button leads to one query at once.
        TestSupport.waitUntil { queries(mark) == 1 }

        // Two seconds later there is still one query, so the interval exceeds two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(1, queries(mark))
        // Tick 1 adds one second, reaching 3 s after the first query, and each later tick adds 3
        // s. After tick n the test expects 1 + min(n, 20) queries: tick 1 gives 2 and tick 20
        // gives 21, while ticks 21 and 22 still expect only 21, which the next assertion pins.
        for (tick in 1..22) {
            ShadowLooper.idleMainLooper(if (tick == 1) 1 else 3, TimeUnit.SECONDS)
            TestSupport.waitUntil { queries(mark) >= 1 + minOf(tick, 20) }
        }
        assertEquals(21, queries(mark))
        // The success toast never appears for an order the server reports unpaid.
        assertNotEquals("支付成功，会员已开通！", ShadowToast.getTextOfLatestToast())
        assertNull(server.order(pay.intent.getStringExtra("order_no")!!)!!.paidAt)
    }

    @Test
    fun paidOrderUnlocksDetection() {
        // Server settings are shared by every test in the JVM, so the old value is restored in
        // finally.
        val trialDays = server.settings.trialDays
        server.settings.trialDays = 0 // an account whose trial is over
        try {
            TestSupport.signIn(app)
            // The gate sends the account to the VIP offer.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Confirming the gate's dialog starts VipActivity for a result.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialogConfirm).performClick()
            val offer = shadowOf(main).nextStartedActivityForResult.intent // the list buy() reads, left empty for the pay page
            // Built from the gate's intent, as Android would start it.
            val vip = Robolectric.buildActivity(VipActivity::class.java, offer).setup().get()

            val mark = server.log().size
            val pay = buy(vip, R.id.btnBuyMonthly)
            // Only test code may mark an order paid (the billing stand-in's one exception).
            server.order(pay.intent.getStringExtra("order_no")!!)!!.paidAt = System.currentTimeMillis()
            // Three seconds of looper time let a poll find the order paid, with no result from the
            // pay page.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            // A monthly membership gives 30 remaining days.
            TestSupport.waitUntil { text(vip, R.id.tvStatus) == "您当前是月度会员，剩余30天" }
            assertTrue(ShadowToast.showedToast("支付成功，会员已开通！"))
            assertEquals(DetectionPermissionStatus.VIP, TokenManager.getDetectionPermissionStatus())
            // The app reports a personal-info log entry after unlocking; the mark keeps older
            // entries from satisfying the wait.
            TestSupport.waitUntil { server.log().drop(mark).any { "/api/v1/user/personal-info/log -> 200" in it } }

            // A new MainActivity neither finishes, nor shows a gate dialog, nor lacks its camera
            // preview once the account is VIP.
            val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertFalse(again.isFinishing)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertNotNull(again.findViewById<View>(R.id.previewView))
        } finally {
            server.settings.trialDays = trialDays
        }
    }
}
