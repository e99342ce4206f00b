/*
 * Exercises the profile, password, phone and security screens end to end against the test server.
 * It checks what each screen shows and also what the server and TokenManager end up holding. Tests
 * sign in through TestSupport, sometimes change server state directly through ApiClient first,
 * then launch the screen and drive its views. The phone tests choose the verified number through
 * the cord.sim.phone system property, which noSim clears after every test so one test's number
 * never carries into the next.
 */
package com.evtefen.cord

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Edit profile, set/change password, change phone and the security screen. */
@RunWith(CordTestRunner::class)
class AccountScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun noSim() {
        System.clearProperty("cord.sim.phone")
    }

    @Test
    fun editProfileUploadsThePickedAvatarAndSavesTheNickname() {
        TestSupport.signIn(app)
        // The password is set on the server while the local flag stays unset, and the flag is then
        // set by hand. The later hasPassword check shows that saving the profile leaves the flag
        // true.
        runBlocking { ApiClient.changePassword(null, "abc123").getOrThrow() }
        TokenManager.setHasPassword(true)
        val activity = launch<EditProfileActivity>()

        activity.findViewById<View>(R.id.btnChangeAvatar).performClick()
        // Tapping the avatar button starts a pick intent for a result, and the test answers that
        // intent itself.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val picked = pngFile(app, 40, 30)
        val uri = Uri.parse("content://com.evtefen.cord.gallery/images/1") // the gallery's answer, read as a stream
        // The content resolver serves the generated 40×30 PNG for this URI, so the screen decodes
        // a real image.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { picked.inputStream() }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        val shown = (activity.findViewById<ImageView>(R.id.ivAvatar).drawable as BitmapDrawable).bitmap
        // The preview keeps the picked image's 40×30 size.
        assertEquals(40 to 30, shown.width to shown.height)
        TestSupport.waitUntil { toast() == "头像上传成功" }

        val nickname = activity.findViewById<EditText>(R.id.etNickname)
        val save = activity.findViewById<View>(R.id.btnSave)
        // An empty name and " a " are each refused with their own message, so the surrounding
        // spaces do not count toward the 2-character minimum.
        rejects(nickname, save, "" to "请输入昵称", " a " to "昵称至少需要2个字符")
        nickname.setText("虫草猎人")
        save.performClick()
        TestSupport.waitUntil { activity.isFinishing }
        assertEquals("保存成功", toast())
        assertEquals("虫草猎人", TokenManager.getNickname())
        assertTrue(TokenManager.hasPassword())
        val avatar = TokenManager.getAvatar()!!
        assertEquals(avatar, runBlocking { ApiClient.getUserInfo().getOrThrow() }.avatar)
        // The stored avatar path is fetched back from the server to inspect the bytes actually
        // uploaded.
        val jpeg = ApiClient.client.newCall(Request.Builder().url("https://cord.example$avatar").build()).execute().use { it.body!!.bytes() }
        // In a JPEG stream the start-of-image marker is FF D8, so byte 1 being 0xD8 shows the PNG
        // was re-encoded before upload.
        assertEquals(0xD8.toByte(), jpeg[1]) // re-encoded as JPEG
        val image = javax.imageio.ImageIO.read(jpeg.inputStream())
        assertEquals(40 to 30, image.width to image.height)
        // Both the avatar upload and the profile save are logged as personal-info usages. The test
        // polls because those logs can land after the screen has finished.
        TestSupport.waitUntil { scenarios("avatar") == listOf("头像上传" to 1) && scenarios("name") == listOf("修改个人资料" to 1) }
    }

    @Test
    fun firstPasswordIsSetAfterTheRulesAndThenChangedWithTheCurrentOne() {
        val login = TestSupport.signIn(app)
        val set = launch<ChangePasswordActivity>()
        assertEquals("设置密码", text(set, R.id.tvTitle))
        // With no password yet, the screen is titled for setting one and hides the
        // current-password field.
        assertEquals(View.GONE, set.findViewById<View>(R.id.layoutCurrentPassword).visibility)
        // Each case breaks one rule. For example, "ab12" has both letters and digits but only 4
        // characters, so only the 6–20 length rule can reject it, while "abcdefg" passes length
        // but has no digit.
        for ((new, confirm, message) in listOf(
            Triple("", "", "请输入新密码"), Triple("ab12", "ab12", "密码长度应为6-20位"),
            Triple("abcdefg", "abcdefg", "密码必须同时包含字母和数字"), Triple("abc123", "abc124", "两次输入的密码不一致")
        )) {
            fill(set, "", new, confirm)
            // These checks happen without a request, so each toast is present immediately and no
            // wait is needed.
            assertEquals(message, toast())
        }
        fill(set, "", "abc123", "abc123")
        TestSupport.waitUntil { set.isFinishing }
        assertEquals("密码设置成功", toast())
        assertTrue(TokenManager.hasPassword())

        // Once a password exists, the same screen switches to change mode and requires the current
        // password.
        val change = launch<ChangePasswordActivity>()
        assertEquals("修改密码", text(change, R.id.tvTitle))
        fill(change, "", "xyz789", "xyz789")
        assertEquals("请输入当前密码", toast())
        fill(change, "abc123", "abc123", "abc123")
        // Reusing the current password is refused immediately, with no server round trip.
        assertEquals("新密码不能与当前密码相同", toast())
        fill(change, "wrong1", "xyz789", "xyz789")
        // A wrong current password is rejected by the server, so this toast arrives
        // asynchronously.
        TestSupport.waitUntil { toast() == "原密码错误" }
        fill(change, "abc123", "xyz789", "xyz789")
        TestSupport.waitUntil { change.isFinishing }
        assertEquals("密码修改成功", toast())
        // Signing in with the new password proves that the server stored it.
        runBlocking { ApiClient.loginWithPassword(login.phone, "xyz789", "d", "d").getOrThrow() }
    }

    @Test
    fun changePhoneVerifiesTheNewNumberThroughTheSdkAndStoresIt() {
        TestSupport.signIn(app)
        PrivacyPolicyManager.getInstance(app).setPrivacyAgreed(true)
        val newPhone = TestSupport.newPhone()
        System.setProperty("cord.sim.phone", newPhone)
        val activity = launch<ChangePhoneActivity>()

        activity.findViewById<View>(R.id.btnVerifyNewPhone).performClick()
        // Success finishes the screen, and the new number is then held both locally and on the
        // server.
        TestSupport.waitUntil { activity.isFinishing }
        assertEquals("手机号修改成功", toast())
        assertEquals(newPhone, TokenManager.getPhone())
        assertEquals(newPhone, runBlocking { ApiClient.getUserInfo().getOrThrow().phone })
    }

    @Test
    fun changePhoneShowsTheSdkAndServerErrors() {
        // The first account exists only to supply a number already bound elsewhere. Clearing the
        // session makes the second sign-in the current user.
        val other = TestSupport.signIn(app).phone
        TokenManager.clear()
        val own = TestSupport.signIn(app).phone
        PrivacyPolicyManager.getInstance(app).setPrivacyAgreed(true)
        val activity = launch<ChangePhoneActivity>()
        // The current number is shown masked.
        assertEquals(masked(own), text(activity, R.id.etCurrentPhone))
        val button = activity.findViewById<View>(R.id.btnVerifyNewPhone)
        // Each attempt fails differently: a number taken by the first account, a token the server
        // cannot resolve, and no number at all. Each failure shows its own status text.
        for ((sim, status) in listOf(
            other to "修改失败：该手机号已被其他账号绑定",
            "0000" to "修改失败：手机号认证失败", // a token the server cannot resolve
            null to "验证失败：自动填充手机号失败，请确保：\n1. 手机已插入 SIM 卡\n2. 使用本机号码进行验证\n3. 网络连接正常"
        )) {
            if (sim == null) System.clearProperty("cord.sim.phone") else System.setProperty("cord.sim.phone", sim)
            button.performClick()
            TestSupport.waitUntil { text(activity, R.id.tvVerifyStatus) == status }
            // After every failure the button is enabled again, so the user can retry.
            assertTrue(button.isEnabled)
        }
        // None of the failures changes the stored phone or closes the screen.
        assertEquals(own, TokenManager.getPhone())
        assertFalse(activity.isFinishing)

        System.setProperty("cord.sim.phone", TestSupport.newPhone()) // a tap after the failure starts a new attempt
        button.performClick()
        TestSupport.waitUntil { activity.isFinishing }
    }

    @Test
    fun securityRefreshesOnResumeAndOpensItsRows() {
        val login = TestSupport.signIn(app)
        // The password is set on the server without telling TokenManager, so the local flag is
        // still false when the screen opens.
        runBlocking { ApiClient.changePassword(null, "abc123").getOrThrow() }
        assertFalse(TokenManager.hasPassword())
        val activity = launch<SecurityActivity>()
        assertEquals(masked(login.phone), text(activity, R.id.tvCurrentPhone))
        // The status is refreshed from the server after launch, and this also updates the local
        // flag.
        TestSupport.waitUntil { text(activity, R.id.tvPasswordStatus) == "已设置" }
        assertTrue(TokenManager.hasPassword())

        // Each row opens its own screen, and the btnLogout row leads to the deactivation screen.
        for ((id, screen) in listOf(
            R.id.itemChangePassword to ChangePasswordActivity::class, R.id.itemChangePhone to ChangePhoneActivity::class,
            R.id.btnLogout to AccountDeactivationActivity::class
        )) {
            activity.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, opened(activity))
        }
    }

    /**
     * Sets all three fields, including the current password even when its layout is hidden, then
     * taps confirm. Every call therefore replaces every field.
     */
    private fun fill(activity: Activity, current: String, new: String, confirm: String) {
        activity.findViewById<EditText>(R.id.etCurrentPassword).setText(current)
        activity.findViewById<EditText>(R.id.etNewPassword).setText(new)
        activity.findViewById<EditText>(R.id.etConfirmPassword).setText(confirm)
        activity.findViewById<View>(R.id.btnConfirm).performClick()
    }
}
