/*
 * Tests the user center screen against the real ApiClient and CordServer. Each test signs in a
 * fresh account, launches UserCenterActivity and checks what it shows: its header, which screen
 * each row starts, the signed-out path and the data export dialog. The top-level helpers after the
 * class are internal, so other test classes in the package share them. launch builds a shown
 * activity, opened pops the next started Intent, and toast and dialogText read only the latest
 * toast or dialog that Robolectric recorded. Each check must therefore follow the click it belongs
 * to.
 */
package com.evtefen.cord

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.request.Request
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(CordTestRunner::class)
class UserCenterActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signedInHeaderShowsProfileVipBadgeAndAvatarFromServer() {
        // The avatar value is what uploadAvatar returns, a path relative to the server, as the URL
        // check below shows.
        val login = TestSupport.signIn(app)
        val avatar = runBlocking {
            // Type 2 is the yearly membership, the one VipActivityTest sees for the yearly buy
            // button, hence the "年VIP" badge.
            val order = ApiClient.createVipOrder(2, "lspay").getOrThrow()
            // Setting paidAt on the server's order record marks it paid with no payment flow, so
            // the status fetched next reports membership.
            TestSupport.server.order(order.orderNo).paidAt = System.currentTimeMillis()
            val vip = ApiClient.getVipStatus().getOrThrow()
            TokenManager.saveVipStatus(vip.isVip, vip.isTrial, vip.vipLevel, vip.remainingDays)
            ApiClient.uploadAvatar(pngFile(app, 24, 24)).getOrThrow()
        }
        // Saved again because the sign-in stored the avatar and level from before the upload and
        // the purchase.
        TokenManager.saveUserInfo(login.userId, login.phone, login.nickname, avatar, TokenManager.getVipLevel())
        val activity = launch<UserCenterActivity>()

        // The phone is expected masked as its first three digits, four stars and last four, e.g.
        // 13912345678 becomes 139****5678.
        assertEquals(listOf("用户", masked(login.phone), "年VIP"), listOf(R.id.tvUserName, R.id.tvPhone, R.id.tvVipBadge).map { text(activity, it) })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvVipBadge).visibility)
        val ivAvatar = activity.findViewById<ImageView>(R.id.ivAvatar)
        // Glide keeps its request in this view tag. Its toString exposes the model URL, so the
        // loaded address can be checked without network hooks.
        val request = ivAvatar.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as Request
        assertTrue(request.toString().contains("[model=https://cord.example$avatar,")) // the code's host for relative paths
        TestSupport.waitUntil { request.isComplete } // served by the server stand-in and decoded
        assertTrue(ivAvatar.drawable is BitmapDrawable)
    }

    @Test
    fun everyRowOpensItsScreen() {
        TestSupport.signIn(app)
        val activity = launch<UserCenterActivity>()
        // All rows are clicked on one activity. opened() pops each Intent, so every assertion sees
        // only the start its own click caused. Both agreement and privacy open
        // ArticleDetailActivity, and only the class is checked.
        for ((id, screen) in listOf(
            R.id.tvEdit to EditProfileActivity::class, R.id.cardUserInfo to EditProfileActivity::class,
            R.id.itemSecurity to SecurityActivity::class, R.id.itemVip to VipActivity::class,
            R.id.itemSettings to SettingsActivity::class, R.id.itemPermissions to PermissionsActivity::class,
            R.id.itemAbout to AboutActivity::class, R.id.itemHelp to HelpCenterActivity::class,
            R.id.itemFeedback to FeedbackActivity::class, R.id.itemUserAgreement to ArticleDetailActivity::class,
            R.id.itemPrivacy to ArticleDetailActivity::class, R.id.itemAppPermissions to AppPermissionsActivity::class,
            R.id.itemPersonalInfo to PersonalInfoActivity::class, R.id.itemThirdParty to ThirdPartyActivity::class,
            R.id.itemOpenSource to OpenSourceActivity::class
        )) {
            activity.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, opened(activity))
        }
    }

    @Test
    fun signedOutOpensLogin() {
        // Android runs no onStart/onResume after finish() in onCreate, so only create() here
        val first = Robolectric.buildActivity(UserCenterActivity::class.java).create().get()
        // With no session, creating the screen starts LoginActivity and finishes it.
        assertEquals(LoginActivity::class.java.name, opened(first))
        assertTrue(first.isFinishing)

        TestSupport.signIn(app)
        // Built signed in, then the session is cleared and a pause and resume replays coming back.
        // The signed-out header below must therefore be set on resume, not only in onCreate.
        val controller = Robolectric.buildActivity(UserCenterActivity::class.java).setup()
        TokenManager.clear()
        val activity = controller.pause().resume().get()
        assertEquals("未登录" to "点击登录账号", text(activity, R.id.tvUserName) to text(activity, R.id.tvPhone))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEdit).visibility)
        activity.findViewById<View>(R.id.cardUserInfo).performClick()
        assertEquals(LoginActivity::class.java.name, opened(activity))
    }

    @Test
    fun exportChecksTheEmailAndShowsTheServersMessage() {
        TestSupport.signIn(app)
        launch<UserCenterActivity>().findViewById<View>(R.id.itemDownload).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val email = dialog.findViewById<EditText>(R.id.etEmail)
        val submit = dialog.findViewById<View>(R.id.btnSubmit)
        // Both bad inputs are refused with a toast while the dialog stays open.
        rejects(email, submit, "" to "请输入邮箱地址", "not-an-email" to "请输入正确的邮箱格式")
        assertTrue(dialog.isShowing)

        email.setText("me@mail.example")
        submit.performClick()
        // A valid address closes this dialog at once. The server's answer comes later in another
        // dialog, so the test waits until its message view exists.
        assertFalse(dialog.isShowing)
        TestSupport.waitUntil { dialogText(R.id.tvDialogMessage) != null }
        assertEquals("申请成功" to "申请已提交，您的个人信息副本将发送至 me@mail.example", dialogText(R.id.tvDialogTitle) to dialogText(R.id.tvDialogMessage))
    }
}

/**
 * setup() runs create, start, postCreate, resume and visible, so the returned activity is fully
 * shown. A null intent leaves Robolectric to supply a default.
 */
internal inline fun <reified T : Activity> launch(intent: Intent? = null): T = Robolectric.buildActivity(T::class.java, intent).setup().get()

/**
 * Pops the recorded start, so a second call for the same click returns null.
 */
internal fun opened(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

internal fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

/**
 * Null while no dialog exists or it lacks the view, which is what lets waitUntil poll on it.
 */
internal fun dialogText(id: Int): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

internal fun toast(): String? = ShadowToast.getTextOfLatestToast()

/**
 * "13912345678" gives "139****5678".
 */
internal fun masked(phone: String) = phone.take(3) + "****" + phone.takeLast(4)

/** Clicks [button] with each input in [field] and expects the message toasted for it. */
internal fun rejects(field: EditText, button: View, vararg cases: Pair<String, String>) = cases.forEach { (input, message) ->
    field.setText(input)
    button.performClick()
    // Only the latest toast is read, so a click that toasts nothing would be compared with the
    // previous case's message.
    assertEquals(message, toast())
}

/** A PNG of the given size, written by the JVM, as a picked gallery image. */
internal fun pngFile(app: android.content.Context, width: Int, height: Int): File = File(app.cacheDir, "picked_${System.nanoTime()}.png").also {
    // A freshly created TYPE_INT_RGB image is all zeros, so the file is a black picture of the
    // requested size.
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
}

/** The usage scenarios and counts the server reports for [infoType] over the past year. */
internal fun scenarios(infoType: String): List<Pair<String, Int>> =
    runBlocking { ApiClient.getPersonalInfoDetail(infoType).getOrThrow() }.scenarios.map { it.name to it.count }
