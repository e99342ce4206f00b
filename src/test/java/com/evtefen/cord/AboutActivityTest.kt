/*
 * Robolectric tests of the About page's update check and its link rows, run against a shared test
 * server whose settings each test may change. checkAndGetDialog raises the offered version, opens
 * About, taps the update row and waits for the dialog. The tests then click dialog buttons and
 * inspect toasts, started intents and SharedPreferences. restoreServer puts the settings back
 * after every test, so no version, force flag, message or store link leaks into the next test.
 */
package com.evtefen.cord

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(CordTestRunner::class)
class AboutActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = TestSupport.server.settings

    @After
    fun restoreServer() {
        settings.latestVersionCode = 1
        settings.latestVersionName = "1.0.0"
        settings.forceUpdate = false
        settings.updateMessage = "修复已知问题\n提升识别稳定性"
        settings.storeUrls.clear()
    }

    /** The server offers version 1.1.0 (code 2); About checks by hand and the update dialog opens. */
    private fun checkAndGetDialog(force: Boolean = false): Pair<AboutActivity, Dialog> {
        settings.latestVersionCode = 2
        settings.latestVersionName = "1.1.0"
        settings.forceUpdate = force
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.itemCheckUpdate).performClick()
        // The dialog appears only after the server answers, so the test waits for it instead of
        // asserting at once.
        TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return about to ShadowDialog.getLatestDialog()
    }

    @Test
    fun checkWhenUpToDateSaysSo() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.itemCheckUpdate).performClick()
        // With the server's default settings no update is offered, and the manual check reports
        // this with a toast.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
    }

    @Test
    fun updateDialogShowsSizeAndNotesAndLaterIgnoresThatVersionInAutomaticChecks() {
        // The server sends a literal backslash followed by n, while the assertion below expects a
        // real line break, so the dialog must turn the escape into a newline.
        settings.updateMessage = "修复已知问题\\n提升识别稳定性"
        val (about, dialog) = checkAndGetDialog()
        val device = TokenManager.getDeviceId(app)
        TestSupport.waitUntil { TestSupport.server.log().any { it.contains("version check log") && it.contains(device) } }
        // The check is logged with this device's id before the user answers, and that entry must
        // not yet record a skip.
        assertFalse(TestSupport.server.log().any { it.contains(device) && it.contains("\"skipped\":true") }) // not answered yet
        assertEquals("发现新版本", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("新版本: 1.1.0 (50.0MB)", dialog.findViewById<TextView>(R.id.tvVersionInfo).text.toString())
        assertEquals("修复已知问题\n提升识别稳定性", dialog.findViewById<TextView>(R.id.tvUpdateMessage).text.toString())

        dialog.findViewById<Button>(R.id.btnLater).performClick()
        assertFalse(dialog.isShowing)
        val prefs = app.getSharedPreferences("version_update_prefs", Context.MODE_PRIVATE)
        // Tapping Later stores the offered version name under ignored_version.
        assertEquals("1.1.0", prefs.getString("ignored_version", null))

        var offered: Boolean? = null
        // An automatic check (false) now reports no offer and opens no new dialog, so the latest
        // dialog is still the one that was dismissed.
        VersionUpdateManager.checkUpdate(about, false) { offered = it }
        TestSupport.waitUntil { offered != null }
        assertFalse(offered!!)
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        val (_, dialog) = checkAndGetDialog(force = true)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnLater).visibility)
        // A forced update hides Later and makes the dialog non-cancellable, so back leaves it
        // open.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun updateOpensTheBrandStoreElseTheChannelLinkElseSaysItCannot() {
        settings.storeUrls["oppo"] = "https://app.example/store/oppo"
        fun updateAndGetLink(brand: String): Intent? {
            ShadowBuild.setBrand(brand)
            val (about, dialog) = checkAndGetDialog()
            dialog.findViewById<Button>(R.id.btnUpdate).performClick()
            assertFalse(dialog.isShowing)
            return shadowOf(about).nextStartedActivity
        }
        // The brand is OPPO while the store key is oppo, so the lookup must ignore case. The store
        // link also opens in a new task.
        val store = updateAndGetLink("OPPO")!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://app.example/store/oppo", store.dataString)
        assertTrue(store.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A brand with no configured store falls back to the server's download URL.
        assertEquals(settings.downloadUrl, updateAndGetLink("Google")!!.dataString)

        // With activity checking on, starting an intent that no activity resolves fails, and the
        // page must show a toast instead of crashing.
        shadowOf(app).checkActivities(true)
        updateAndGetLink("Google")
        assertEquals("无法打开下载链接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rowsOpenSecuritySettingsAndTheIcpPage() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.itemSecurity).performClick()
        assertEquals(SecurityActivity::class.java.name, shadowOf(about).nextStartedActivity.component?.className)
        about.findViewById<View>(R.id.itemSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(about).nextStartedActivity.component?.className)
        about.findViewById<View>(R.id.tvICP).performClick()
        // The ICP text opens its fixed link as an ACTION_VIEW intent.
        val icp = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, icp.action)
        assertEquals("https://beian.miit.gov.cn/", icp.dataString)
    }
}
