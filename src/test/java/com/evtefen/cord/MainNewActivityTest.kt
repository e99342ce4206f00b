/*
 * Checks the home screen: the header built from the saved account, the six controls and the bottom
 * bar that open other screens, the notification-permission flow, and the delayed update check.
 * home() grants the notification permission before building the screen, so only the test that
 * skips it sees the explanation dialog. Account data comes from TestSupport.signIn and ApiClient,
 * talking to TestSupport.server. Waits on background work go through TestSupport.waitUntil. Each
 * click is checked by taking the next started intent from the shadow's queue, which removes that
 * intent.
 */
package com.evtefen.cord

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.Request
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(CordTestRunner::class)
class MainNewActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Home with the notification permission already granted, so no explanation dialog opens. */
    private fun home(): MainNewActivity {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainNewActivity::class.java).setup().get()
    }

    @Test
    fun headerShowsTheAccountAndTheSixControlsOpenTheirScreens() {
        val login = TestSupport.signIn(app)
        // The upload returns the avatar path that the header later loads.
        val avatar = runBlocking { ApiClient.uploadAvatar(pngFile(app, 20, 20)).getOrThrow() }
        // Only the name and avatar change; the vip level is passed through as already stored.
        TokenManager.saveUserInfo(login.userId, login.phone, "阿草", avatar, TokenManager.getVipLevel())

        val home = home()
        // The header joins the saved name and the remaining trial days with a middle dot.
        assertEquals("阿草 · 免费试用剩余 7 天", home.findViewById<TextView>(R.id.tvUserStatus).text.toString())
        val ivAvatar = home.findViewById<ImageView>(R.id.ivUserAvatar)
        // Glide keeps its pending request on the view under this tag, and its description names
        // the model: the server's base URL followed by the avatar path.
        val request = ivAvatar.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as Request
        assertTrue(request.toString().contains("[model=https://cord.example$avatar,"))
        TestSupport.waitUntil { request.isComplete } // the uploaded avatar, served by the server stand-in and decoded
        // A decoded bitmap shows that the uploaded image itself arrived and was drawn.
        assertTrue(ivAvatar.drawable is BitmapDrawable)

        val controls = mapOf(
            R.id.ivBell to FeedbackListActivity::class, R.id.ivSettings to SettingsActivity::class,
            R.id.headerCard to UserCenterActivity::class, R.id.cardStartDetect to MainActivity::class,
            R.id.cardVip to VipActivity::class, R.id.cardHelp to HelpCenterActivity::class
        )
        // nextStartedActivity removes the intent it returns, so each click is matched only against
        // the start it caused.
        for ((id, screen) in controls) {
            home.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, shadowOf(home).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun notificationPermissionIsExplainedThenRequestedAndADenialIsToldOnce() {
        // Built without home(), so the permission is not granted and no account is signed in.
        val home = Robolectric.buildActivity(MainNewActivity::class.java).setup().get()
        assertEquals("未登录，点击登录", home.findViewById<TextView>(R.id.tvUserStatus).text.toString())

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Confirming the explanation closes it, and only then is POST_NOTIFICATIONS requested.
        dialog.findViewById<TextView>(R.id.tvConfirm).performClick()
        assertFalse(dialog.isShowing)
        val request = shadowOf(home).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)

        // Feeds back a denial the way the system would; the screen reports it with a toast.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("通知权限未开启，将无法接收推送消息", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dueUpdateCheckRunsShortlyAfterStartAndOffersTheNewVersion() {
        // These server settings are shared by every test, so the finally block puts back version 1
        // and 1.0.0.
        val settings = TestSupport.server.settings
        settings.latestVersionCode = 2
        settings.latestVersionName = "1.1.0"
        try {
            home()
            // The check is scheduled rather than run at start, so no dialog appears yet.
            assertNull(ShadowDialog.getLatestDialog())
            // Advancing the main looper two seconds fires the delayed check. Its network call
            // finishes off the main thread, so the dialog is awaited.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            // The 50.0MB size is not set by this test; only the version name comes from the
            // settings above.
            assertEquals("新版本: 1.1.0 (50.0MB)", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvVersionInfo).text.toString())
            // The check is recorded, so the next start within 24 hours does not check again.
            assertFalse(VersionUpdateManager.shouldAutoCheck(app))
        } finally {
            settings.latestVersionCode = 1
            settings.latestVersionName = "1.0.0"
        }
    }

    @Test
    fun bottomNavMarksHomeAndSkipsTheScreenItIsOn() {
        val home = home()
        val tvHome = home.findViewById<TextView>(R.id.tvHome)
        val tvUser = home.findViewById<TextView>(R.id.tvUser)
        // The current tab is drawn bold in the accent colour, and the other tabs in the primary
        // text colour.
        assertEquals(ContextCompat.getColor(home, R.color.accent_color), tvHome.currentTextColor)
        assertEquals(Typeface.BOLD, tvHome.typeface.style)
        assertEquals(ContextCompat.getColor(home, R.color.text_primary), tvUser.currentTextColor)

        home.findViewById<View>(R.id.navHome).performClick()
        // Tapping the tab of the screen already shown starts nothing.
        assertNull(shadowOf(home).nextStartedActivity)
        home.findViewById<View>(R.id.navDetect).performClick()
        val detect = shadowOf(home).nextStartedActivity
        assertEquals(MainActivity::class.java.name, detect.component?.className)
        // The detector opens as a plain new screen, while the user centre reuses an existing
        // instance on top through CLEAR_TOP and SINGLE_TOP.
        assertEquals(0, detect.flags)
        home.findViewById<View>(R.id.navUser).performClick()
        val user = shadowOf(home).nextStartedActivity
        assertEquals(UserCenterActivity::class.java.name, user.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, user.flags)
    }
}
