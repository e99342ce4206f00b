/*
 * Drives the account deactivation screen through its dialogs and checks each outcome against the
 * deactivation status the server reports through ApiClient. Each test signs in first, then opens
 * the screen with open(), which waits for the progress bar to hide, so the first status load is
 * done before any card is read. The form card shows when no request is pending and the status card
 * shows when one is. confirm() checks which dialog is showing before it presses confirm, so each
 * step must match the dialog actually on screen.
 */
package com.evtefen.cord

import android.view.View
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(CordTestRunner::class)
class AccountDeactivationActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun requestWithReasonIsConfirmedScheduledAndSendsBackToSignIn() {
        TestSupport.signIn(app)
        val activity = open()
        // With no pending request, the form card is visible and the status card is gone.
        assertEquals(View.VISIBLE to View.GONE, cards(activity))
        activity.findViewById<EditText>(R.id.etReason).setText("不再使用")
        activity.findViewById<View>(R.id.btnSubmitDeactivation).performClick()
        // The submit tap shows a confirmation dialog, and that dialog must be confirmed before the
        // success dialog can appear.
        confirm("确认注销账号", "确认提交")

        // The request finishes asynchronously, so the test polls for the success title instead of
        // asserting at once.
        TestSupport.waitUntil { dialogText(R.id.tvDialogTitle) == "提交成功" }
        val status = runBlocking { ApiClient.getDeactivationStatus().getOrThrow() }
        // Status 0 marks a pending request, and the reason typed into the form reaches the server
        // unchanged.
        assertEquals(0 to "不再使用", status.status to status.reason)
        // The expected date is now plus 7 × 86,400,000 ms, formatted without a time. A request
        // made on day D should be scheduled on D+7, and only this date prefix is compared, so the
        // time of day does not matter.
        val week = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(System.currentTimeMillis() + 7 * 86_400_000L))
        assertTrue(status.scheduledAt!!.startsWith(week))
        // The second line of the success message embeds the exact scheduledAt string the server
        // returned.
        assertTrue(dialogText(R.id.tvDialogMessage)!!.startsWith("注销申请已提交\n预计注销时间：${status.scheduledAt}\n"))
        confirm("提交成功", "确定")
        // Confirming the success dialog ends the local session, routes to sign-in and finishes
        // this screen.
        assertFalse(TokenManager.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, opened(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pendingRequestShowsItsStatusAndIsCancelledAfterConfirming() {
        TestSupport.signIn(app)
        // The request is made through the API before the screen opens, so the screen loads
        // straight into the pending state.
        val requested = runBlocking { ApiClient.requestDeactivation(null).getOrThrow() }
        val activity = open()
        assertEquals(View.GONE to View.VISIBLE, cards(activity))
        // The status card shows the pending label and the same scheduled time the request
        // returned.
        assertEquals("处理中" to requested.scheduledAt, text(activity, R.id.tvStatus) to text(activity, R.id.tvScheduledAt))

        activity.findViewById<View>(R.id.btnCancelDeactivation).performClick()
        confirm("取消注销申请", "确认取消")
        TestSupport.waitUntil { dialogText(R.id.tvDialogTitle) == "取消成功" }
        confirm("取消成功", "确定")
        // Both conditions are awaited together because the screen reloads asynchronously after the
        // cancel: the cards swap back and the progress bar hides.
        TestSupport.waitUntil { cards(activity) == (View.VISIBLE to View.GONE) && activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // Status 1 is what the server reports after a cancellation.
        assertEquals(1, runBlocking { ApiClient.getDeactivationStatus().getOrThrow() }.status)
    }

    @Test
    fun repeatedRequestAndCancellingWithoutRequestShowTheirMessages() {
        TestSupport.signIn(app)
        // The form opens while no request exists, and the request is made afterwards, so the
        // screen is stale when submit is tapped.
        val form = open()
        runBlocking { ApiClient.requestDeactivation(null).getOrThrow() } // from another device meanwhile
        form.findViewById<View>(R.id.btnSubmitDeactivation).performClick()
        confirm("确认注销账号", "确认提交")
        TestSupport.waitUntil { toast() == "已提交注销申请，请勿重复提交" }
        // The button is back to its idle label, so a rejected submit leaves the form usable.
        assertEquals("提交注销申请", text(form, R.id.btnSubmitDeactivation))

        // This second instance loads the pending request into its status card, and the API cancel
        // then makes that card stale in turn.
        val card = open()
        runBlocking { ApiClient.cancelDeactivation().getOrThrow() }
        card.findViewById<View>(R.id.btnCancelDeactivation).performClick()
        confirm("取消注销申请", "确认取消")
        TestSupport.waitUntil { toast() == "没有待处理的注销申请" }
        assertEquals("取消注销申请", text(card, R.id.btnCancelDeactivation))
        // Neither rejection signs the user out.
        assertTrue(TokenManager.isLoggedIn())
    }

    /**
     * Waits for the progress bar to hide, which ends the first status load, so callers can read
     * card visibility straight away.
     */
    private fun open(): AccountDeactivationActivity = launch<AccountDeactivationActivity>().also {
        TestSupport.waitUntil { it.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /** Visibility of the form and of the pending-request card. */
    private fun cards(activity: AccountDeactivationActivity) =
        activity.findViewById<View>(R.id.cardDeactivationInfo).visibility to activity.findViewById<View>(R.id.cardDeactivationStatus).visibility

    /**
     * Checks the latest dialog's title and confirm label before pressing confirm, so a step fails
     * if an unexpected dialog is showing. Call it only after the dialog has appeared.
     */
    private fun confirm(title: String, button: String) {
        assertEquals(title to button, dialogText(R.id.tvDialogTitle) to dialogText(R.id.btnDialogConfirm))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialogConfirm).performClick()
    }
}
