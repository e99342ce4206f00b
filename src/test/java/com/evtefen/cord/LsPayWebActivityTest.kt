/*
 * Drives the payment web screen under Robolectric and checks how it turns page loads, link clicks
 * and load errors into an activity result. open builds the screen with a fixed order number plus
 * any extras. navigate replays a link through the WebView's installed client, and assertResult
 * checks what the screen hands back. Each test reads state through Robolectric shadows: the last
 * URL or HTML loaded, the last script run, the next started activity, and the latest toast and
 * dialog.
 */
package com.evtefen.cord

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
class LsPayWebActivityTest {
    private val url = "https://api.example/pay/page?order_no=VIP1"

    private fun open(vararg extras: Pair<String, String>): LsPayWebActivity {
        // order_no is always VIP1, which assertResult expects to be echoed back; setup() takes the
        // activity through create, start and resume, so the WebView has already been given its
        // content when this returns.
        val intent = Intent(RuntimeEnvironment.getApplication(), LsPayWebActivity::class.java).putExtra("order_no", "VIP1")
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return Robolectric.buildActivity(LsPayWebActivity::class.java, intent).setup().get()
    }

    private fun web(page: Activity) = page.findViewById<WebView>(R.id.webView)

    /** What the page's WebViewClient decides for a navigation to [to]. */
    private fun navigate(page: Activity, to: String): Boolean {
        // A main-frame GET with a user gesture and no redirect, so the client judges the link by
        // its URL alone.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(to)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the client dealt with the link itself; false lets the WebView load it as
        // usual.
        return shadowOf(web(page)).webViewClient.shouldOverrideUrlLoading(web(page), request)
    }

    private fun assertResult(page: Activity, code: Int, result: String) {
        // The screen must finish with the expected code, the pay_result word and the same order
        // number, so the caller can match the result to its order.
        assertTrue(page.isFinishing)
        assertEquals(code, shadowOf(page).resultCode)
        assertEquals(result, shadowOf(page).resultIntent.getStringExtra("pay_result"))
        assertEquals("VIP1", shadowOf(page).resultIntent.getStringExtra("order_no"))
    }

    @Test
    fun urlRulesDecideTheResult() {
        val page = open("pay_url" to url)
        assertEquals("微信支付", page.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(url, shadowOf(web(page)).lastLoadedUrl)
        // The page-finished hook runs a script; the check below only needs it to mention
        // CordPay.onPaySuccess().
        shadowOf(web(page)).webViewClient.onPageFinished(web(page), url)
        assertTrue(shadowOf(web(page)).lastEvaluatedJavascript.contains("CordPay.onPaySuccess()"))
        // A link to another step of the same payment page stays inside the WebView.
        assertFalse(navigate(page, "https://api.example/pay/page?step=2"))
        assertTrue(navigate(page, "weixin://wxpay/bizpayurl?pr=abc"))
        val wechat = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wechat.action)
        assertEquals("weixin://wxpay/bizpayurl?pr=abc", wechat.dataString)
        assertFalse(page.isFinishing)

        // A URL with a success path ends the screen with RESULT_OK and "success", after a toast.
        assertTrue(navigate(page, "https://h5.example/pay/success?order_no=VIP1"))
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertResult(page, Activity.RESULT_OK, "success")

        // A second screen is needed because the first is already finishing; a pay_fail query ends
        // it with RESULT_CANCELED and "fail".
        val failed = open("pay_url" to url)
        assertTrue(navigate(failed, "https://h5.example/result?pay_fail=1"))
        assertEquals("支付失败或已取消", ShadowToast.getTextOfLatestToast())
        assertResult(failed, Activity.RESULT_CANCELED, "fail")
    }

    @Test
    fun leavingAsksFirst() {
        // With pay_html instead of pay_url, the screen loads the markup through
        // loadDataWithBaseURL.
        val page = open("pay_html" to "<p>pay</p>")
        assertEquals("<p>pay</p>", shadowOf(web(page)).lastLoadDataWithBaseURL.data)
        page.findViewById<View>(R.id.btnCancel).performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("支付未完成，确定要退出吗？", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // 继续支付
        ShadowLooper.idleMainLooper() // AlertDialog hands clicks on through its handler
        assertFalse(dialog.isShowing)
        assertFalse(page.isFinishing)

        // Back raises the same confirmation as the cancel button instead of closing at once.
        @Suppress("DEPRECATION") page.onBackPressed()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // 退出
        ShadowLooper.idleMainLooper()
        // Confirming the exit gives RESULT_CANCELED with "cancel", which differs from the "fail"
        // of a failed payment.
        assertResult(page, Activity.RESULT_CANCELED, "cancel")
    }

    @Test
    fun errorsShowTheRetryLayout() {
        // With neither pay_url nor pay_html, the error layout shows a parameter error and nothing
        // is loaded.
        val broken = open()
        assertEquals(View.VISIBLE, broken.findViewById<View>(R.id.layoutError).visibility)
        assertEquals("支付参数错误", broken.findViewById<TextView>(R.id.tvError).text.toString())
        assertNull(shadowOf(web(broken)).lastLoadedUrl)

        val page = open("pay_url" to url)
        // The deprecated onReceivedError overload, here with error code -2, is enough to switch
        // the screen to the network error text.
        @Suppress("DEPRECATION") shadowOf(web(page)).webViewClient.onReceivedError(web(page), -2, "net", url)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layoutError).visibility)
        assertEquals("页面加载失败，请检查网络后重试", page.findViewById<TextView>(R.id.tvError).text.toString())
        // Loading another page first means the check below proves that retry loads the payment URL
        // again, rather than finding it still recorded as the last load.
        web(page).loadUrl("about:blank")
        page.findViewById<View>(R.id.btnRetry).performClick()
        // Retry hides the error layout as well as reloading.
        assertEquals(View.GONE, page.findViewById<View>(R.id.layoutError).visibility)
        assertEquals(url, shadowOf(web(page)).lastLoadedUrl)
    }
}
