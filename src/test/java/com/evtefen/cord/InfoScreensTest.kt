/*
 * Launches the help centre, article detail, splash privacy dialog, settings, permission screens
 * and the static text screens. It checks what each one shows and which Intent it starts, read with
 * Robolectric shadows. Screens that load from TestSupport.server are polled with
 * TestSupport.waitUntil until their data is in place. One test temporarily empties the server's
 * article list through reflection and restores it afterwards.
 */
package com.evtefen.cord

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.graphics.Typeface
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.evtefen.cord.server.CordServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Help centre, article detail, privacy dialog, settings, permissions and the static screens. */
@RunWith(CordTestRunner::class)
class InfoScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, and makes it visible, so its
     * views can be read and clicked at once.
     */
    private fun <T : Activity> launch(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so each click's intent is read once. A
     * later call sees the next start, not the same one again.
     */
    private fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

    /**
     * Walks the view tree depth first and joins every TextView's text with newlines. Leaf views
     * that are not TextViews add an empty string, so a contains check can match text anywhere on
     * the screen.
     */
    private fun allText(v: View): String =
        if (v is ViewGroup) (0 until v.childCount).joinToString("\n") { allText(v.getChildAt(it)) } else (v as? TextView)?.text?.toString().orEmpty()

    /** Runs [block] while the server stand-in holds no articles (its Gson is the JVM's, not the sandbox's). */
    private fun withoutArticles(block: () -> Unit) {
        // Reaches the server's private "state" and its "articles" holder by reflection.
        // JsonElement and JsonArray are loaded through that holder's own class loader, so
        // getMethod and the new empty array match the classes the server uses. The saved entry is
        // put back in finally, even if block throws.
        val state = CordServer::class.java.getDeclaredField("state").apply { isAccessible = true }.get(TestSupport.server)
        val data = state.javaClass.getDeclaredField("articles").apply { isAccessible = true }.get(state)
        val gson = data.javaClass.classLoader
        val add = data.javaClass.getMethod("add", String::class.java, gson.loadClass("com.google.gson.JsonElement"))
        val saved = data.javaClass.getMethod("get", String::class.java).invoke(data, "articles")
        add.invoke(data, "articles", gson.loadClass("com.google.gson.JsonArray").getConstructor().newInstance())
        try { block() } finally { add.invoke(data, "articles", saved) }
    }

    @Test
    fun helpCentreListsTheHelpArticlesAndOpensOne() {
        val help = launch(HelpCenterActivity::class.java)
        val list = help.findViewById<RecyclerView>(R.id.recyclerView)
        // The articles arrive asynchronously, so the test waits for a non-zero count before
        // asserting that there are exactly four.
        TestSupport.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals(View.GONE, help.findViewById<View>(R.id.tvEmpty).visibility)
        // An explicit measure and layout at 480x800 makes the RecyclerView bind its first rows.
        // Without it, findViewHolderForAdapterPosition finds no holder and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("如何识别虫草", first.findViewById<TextView>(R.id.tvTitle).text.toString())

        first.performClick()
        val open = started(help)
        assertEquals(ArticleDetailActivity::class.java.name, open.component?.className)
        assertEquals("how-to-detect", open.getStringExtra("slug"))
    }

    @Test
    fun helpCentreWithNoArticlesShowsTheEmptyText() = withoutArticles {
        val help = launch(HelpCenterActivity::class.java)
        val empty = help.findViewById<TextView>(R.id.tvEmpty)
        TestSupport.waitUntil { empty.visibility == View.VISIBLE }
        assertEquals("暂无帮助文章", empty.text.toString())
        assertEquals(View.GONE, help.findViewById<View>(R.id.recyclerView).visibility)
    }

    @Test
    fun articleDetailOpensFromTheApplicationContextAndShowsTheArticle() {
        // Starting from the application context rather than an activity: the started intent must
        // carry FLAG_ACTIVITY_NEW_TASK, and that intent is then used to build the detail screen.
        ArticleDetailActivity.start(app, "user-agreement", "用户协议")
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val detail = Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).setup().get()
        assertEquals("用户协议", detail.findViewById<TextView>(R.id.tvTitle).text.toString())
        val web = shadowOf(detail.findViewById<WebView>(R.id.webView))
        TestSupport.waitUntil { web.lastLoadDataWithBaseURL != null }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("注册或登录即表示您同意本协议"))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.progressBar).visibility)

        // A slug the server does not know ends in the "文章不存在" toast instead of an article.
        val unknown = Intent(app, ArticleDetailActivity::class.java).putExtra("slug", "no-such-article").putExtra("title", "?")
        Robolectric.buildActivity(ArticleDetailActivity::class.java, unknown).setup()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "文章不存在" }
    }

    @Test
    fun privacyDialogLinksOpenTheAgreementsAndAnUntickedAgreeShakesTheBox() {
        val splash = launch(SplashActivity::class.java)
        // Advances the main looper's clock by 4 seconds so that the splash screen's delayed work
        // runs and its privacy dialog is shown.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val content = dialog.findViewById<TextView>(R.id.tvContent)
        val text = content.text as Spanned
        // Clicks each clickable span in turn and pairs the span's own text with the slug of the
        // intent that click started. The expected list also fixes the spans' order.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).map { span ->
            span.onClick(content)
            text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString() to started(splash).getStringExtra("slug")
        }
        assertEquals(listOf("《用户协议》" to "user-agreement", "《隐私政策》" to "privacy-policy"), links)

        val box = dialog.findViewById<CheckBox>(R.id.cbAgreement)
        // Agreeing without ticking the box starts an animation on the box and leaves the dialog
        // open.
        dialog.findViewById<Button>(R.id.btnAgree).performClick()
        assertNotNull(box.animation)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun settingsShowsTheCacheSizeAndClearsItAfterConfirming() {
        // The files add up to 1024 + 512 = 1536 bytes, shown as 1.50KB. When an external cache
        // directory exists, its 512 more make 2048 bytes, shown as 2.00KB.
        File(app.cacheDir, "images").mkdirs()
        File(app.cacheDir, "images/a.jpg").writeBytes(ByteArray(1024))
        File(app.cacheDir, "b.tmp").writeBytes(ByteArray(512))
        app.externalCacheDir?.let { File(it, "c.tmp").writeBytes(ByteArray(512)) }
        val size = if (app.externalCacheDir != null) "2.00KB" else "1.50KB"

        val settings = launch(SettingsActivity::class.java)
        val label = settings.findViewById<TextView>(R.id.tvCacheSize)
        TestSupport.waitUntil { label.text.toString() == "当前缓存：$size" }

        settings.findViewById<View>(R.id.itemClearCache).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The confirmation message embeds the label's full text, "当前缓存：" included.
        assertEquals("确定要清除 当前缓存：$size 的缓存数据吗？\n\n清除后需要重新加载图片和数据。",
            dialog.findViewById<TextView>(R.id.tvDialogMessage).text.toString())
        dialog.findViewById<View>(R.id.btnDialogConfirm).performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "缓存已清除" }
        // After clearing, the label reads 0B and the nested file under images is gone, so
        // subdirectories are cleared too.
        assertEquals("当前缓存：0B", label.text.toString())
        assertFalse(File(app.cacheDir, "images/a.jpg").exists())

        settings.findViewById<View>(R.id.itemDetectionSettings).performClick()
        assertEquals(DetectionSettingsActivity::class.java.name, started(settings).component?.className)
    }

    private fun assertOpensAppSettings(intent: Intent) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The data URI names this app's package, so the system settings open on this app's own
        // details page.
        assertEquals("package:com.evtefen.cord", intent.dataString)
    }

    @Test
    fun permissionRowsExplainTheirUseAndLeadToThisAppsSystemSettings() {
        val screen = launch(PermissionsActivity::class.java)
        assertEquals("已授权", screen.findViewById<TextView>(R.id.tvCameraStatus).text.toString())
        assertEquals("未授权", screen.findViewById<TextView>(R.id.tvNotificationStatus).text.toString())
        val rows = mapOf(
            R.id.itemCameraPermission to "用于拍摄冬虫夏草进行识别", R.id.itemStoragePermission to "用于保存识别结果和缓存数据",
            R.id.itemNetworkPermission to "用于会员验证和数据同步", R.id.itemNotificationPermission to "用于接收识别完成通知和会员提醒"
        )
        // For each row, the dialog's message is the row's purpose plus a fixed suffix, and its
        // confirm button opens this app's system settings.
        for ((row, use) in rows) {
            screen.findViewById<View>(row).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("$use\n\n如需修改权限，请前往系统设置", dialog.findViewById<TextView>(R.id.tvDialogMessage).text.toString())
            val goTo = dialog.findViewById<Button>(R.id.btnDialogConfirm)
            assertEquals("前往设置", goTo.text.toString())
            goTo.performClick()
            assertOpensAppSettings(started(screen))
        }
    }

    @Test
    fun appPermissionsShowTheRealGrantsAndLeadToThisAppsSystemSettings() {
        // The camera is granted before launch, and notifications are not, so the two status labels
        // must differ.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = launch(AppPermissionsActivity::class.java)
        assertEquals("已授权", screen.findViewById<TextView>(R.id.tvCameraStatus).text.toString())
        assertEquals("未授权", screen.findViewById<TextView>(R.id.tvNotificationStatus).text.toString())
        screen.findViewById<View>(R.id.itemNotificationPermission).performClick()
        assertOpensAppSettings(started(screen))
    }

    @Test
    fun staticScreensShowTheirTextGoBackAndMarkTheUserTab() {
        // Each screen is paired with a phrase that must appear somewhere in its text.
        val screens = mapOf(
            ThirdPartyActivity::class.java to "第三方SDK", OpenSourceActivity::class.java to "Apache License 2.0",
            PrivacyPolicyActivity::class.java to "我们收集的信息", UserAgreementActivity::class.java to "会员服务"
        )
        for ((type, words) in screens) {
            val screen = launch(type)
            assertTrue(type.simpleName, allText(screen.window.decorView).contains(words))
            // On each of these screens the user tab's label is bold, marking it as the current
            // tab.
            assertEquals(Typeface.BOLD, screen.findViewById<TextView>(R.id.tvUser).typeface.style)
            screen.findViewById<View>(R.id.navHome).performClick()
            assertEquals(MainNewActivity::class.java.name, started(screen).component?.className)
            screen.findViewById<View>(R.id.btnBack).performClick()
            assertTrue(screen.isFinishing)
        }
    }
}
