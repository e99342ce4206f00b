package com.evtefen.cord

import android.view.View
import android.widget.TextView
import com.evtefen.cord.TestSupport.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity's licence gate: detection only for a signed-in account the server reports as VIP or in its trial. */
@RunWith(CordTestRunner::class)
class DetectionGateTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs [block], which may change the server's trial setting, and puts the setting back. */
    private fun restoringTrialDays(block: () -> Unit) {
        val trialDays = server.settings.trialDays
        try { block() } finally { server.settings.trialDays = trialDays }
    }

    @Test
    fun signedOutIsSentToSignIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun trialLetsInUntilTheServerEndsItThenResumeClosesSilently() = restoringTrialDays {
        TestSupport.signIn(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals("免费试用剩余 7 天", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        assertNotNull(main.findViewById<View>(R.id.previewView))

        // The VIP screen refreshes the status: the server now reports no trial.
        server.settings.trialDays = 0
        controller.pause()
        Robolectric.buildActivity(VipActivity::class.java).setup()
        TestSupport.waitUntil { !TokenManager.hasDetectionPermission() }
        ShadowToast.reset()
        shadowOf(main).clearNextStartedActivities() // the camera permission request
        controller.resume()
        assertTrue(main.isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun noPermissionShowsAUsableVipDialog() = restoringTrialDays {
        server.settings.trialDays = 0 // an account whose trial is over
        TestSupport.signIn(app)
        for (confirm in listOf(false, true)) {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertFalse(main.isFinishing) // the activity stays open under the dialog
            assertEquals("开通会员", dialog.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
            assertNull(main.findViewById<View>(R.id.previewView))
            dialog.onBackPressed() // only the buttons close it
            assertTrue(dialog.isShowing)

            dialog.findViewById<View>(if (confirm) R.id.btnDialogConfirm else R.id.btnDialogCancel).performClick()
            assertFalse(dialog.isShowing)
            assertTrue(main.isFinishing)
            val next = shadowOf(main).nextStartedActivity
            if (confirm) assertEquals(VipActivity::class.java.name, next.component?.className) else assertNull(next)
        }
    }
}
