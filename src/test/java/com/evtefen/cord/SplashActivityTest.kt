/*
 * Checks the splash screen's first-run privacy gate and its hand-off to home.
 * launchToPrivacyDialog starts the splash with no consent stored and runs the main looper four
 * seconds, past the splash delay, to reach the dialog. Consent is stored under privacy_agreed in
 * privacy_prefs, and only once the box is ticked.
 */
package com.evtefen.cord

import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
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
import java.util.concurrent.TimeUnit

@RunWith(CordTestRunner::class)
class SplashActivityTest {

    private fun launchToPrivacyDialog(): Pair<SplashActivity, AlertDialog> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return splash to dialog
    }

    @Test
    fun firstStartShowsPrivacyDialogAndAgreeingOpensHome() {
        val (splash, dialog) = launchToPrivacyDialog()
        dialog.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        // Agreeing with the box ticked stores consent, opens home and finishes the splash.
        dialog.findViewById<Button>(R.id.btnAgree).performClick()

        assertEquals(MainNewActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        val prefs = splash.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("privacy_agreed", false))
    }

    @Test
    fun agreeingWithoutTickingTheBoxKeepsTheDialog() {
        val (splash, dialog) = launchToPrivacyDialog()
        // Agreeing without the box leaves the dialog up and starts and stores nothing.
        dialog.findViewById<Button>(R.id.btnAgree).performClick()

        assertTrue(dialog.isShowing)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false))
    }

    @Test
    fun decliningClosesTheApp() {
        val (splash, dialog) = launchToPrivacyDialog()
        // Declining finishes the splash without opening home.
        dialog.findViewById<Button>(R.id.btnDisagree).performClick()

        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun rotatingDuringTheSplashOpensHomeOnce() {
        // Consent is stored up front, so the splash goes straight to home after its delay.
        PrivacyPolicyManager.getInstance(RuntimeEnvironment.getApplication()).setPrivacyAgreed(true)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Recreating during the delay acts as a rotation, and the test checks that the splash
        // still opens home only once.
        controller.recreate()
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)

        assertEquals(MainNewActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        // The queue is now empty, so home was started exactly once.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
