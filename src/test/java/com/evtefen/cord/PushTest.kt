/*
 * Checks push handling end to end. The notification channels are made once the privacy terms are
 * accepted, and the token is registered with the server for a signed-in device and removed on
 * sign-out. The two receiver services each turn an incoming data message into a notification and a
 * callback. startApp replays a cold start up to the privacy check. registration looks up the
 * server's record for this device's id and is null while none exists. Server-side effects happen
 * off the main thread, so tests wait for them with waitUntil.
 */
package com.evtefen.cord

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.evtefen.cord.TestSupport.server
import com.evtefen.cord.TestSupport.waitUntil
import com.evtefen.cord.push.OppoPushReceiver
import com.evtefen.cord.push.OppoPushReceiverCompat
import com.evtefen.cord.push.PushManager
import com.evtefen.cord.push.PushMessage
import com.evtefen.cord.push.PushMessageCallback
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(CordTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /** Starts the splash and lets its animation run on to the privacy check. */
    private fun startApp() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Four seconds of main-looper time carries the splash past its animation to the privacy
        // step.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
    }

    private fun registration() = server.pushToken(TokenManager.getDeviceId(app))

    @Test
    fun consentCreatesChannelsAndALaterSignedInStartRegistersThePushToken() {
        startApp()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        // Accepting creates the three app channels, each with its own name and description
        // resources.
        dialog.findViewById<Button>(R.id.btnAgree).performClick()
        listOf(
            Triple("default_channel", R.string.channel_name_default, R.string.channel_desc_default),
            Triple("important_channel", R.string.channel_name_important, R.string.channel_desc_important),
            Triple("low_channel", R.string.channel_name_low, R.string.channel_desc_low)
        ).forEach { (id, name, desc) ->
            val channel = notifications.getNotificationChannel(id)
            assertEquals(app.getString(name), channel.name)
            assertEquals(app.getString(desc), channel.description)
        }

        val login = TestSupport.signIn(app)
        // Consent is already stored, so this second start passes the privacy step and, with a user
        // signed in, registers the token.
        startApp()
        waitUntil { registration() != null }
        val reg = registration()!!
        assertEquals(login.userId, reg["user_id"])
        // The token is 32 lowercase hex characters, and the record also carries the provider, the
        // platform and the app version.
        assertTrue(Regex("[0-9a-f]{32}").matches(reg["push_token"] as String))
        assertEquals("oppo", reg["provider"])
        assertEquals("android", reg["device_type"])
        assertNotNull(reg["app_version"])
    }

    @Test
    fun pushedMessagesBecomeNotificationsThatOpenTheDetector() {
        // The message travels in the "message" extra. The notification is looked up under the hash
        // of the message id, so each id finds its own notification.
        fun deliver(service: Class<out CompatibleDataMessageCallbackService>, id: String, title: String?, description: String?, content: String?): Notification {
            val message = DataMessage().apply { setMessageID(id); setTitle(title); setDescription(description); setContent(content) }
            Robolectric.buildService(service, Intent().putExtra("message", message)).create().startCommand(0, 1)
            return shadowOf(notifications).getNotification(id.hashCode())
        }
        // With no title, the plain receiver uses a default title and shows the content as the
        // text.
        val plain = deliver(OppoPushReceiver::class.java, "m1", null, null, "正文")
        // The compat receiver shows the title and the description instead of the content.
        val compat = deliver(OppoPushReceiverCompat::class.java, "m2", "发现虫草", "描述", "正文")

        listOf(
            Triple(plain, "oppo_push_channel", listOf("新消息", "正文", "m1")),
            Triple(compat, "oppo_push_channel_compat", listOf("发现虫草", "描述", "m2"))
        ).forEach { (notification, channel, texts) ->
            assertEquals(channel, notification.channelId)
            assertEquals("推送通知", notifications.getNotificationChannel(channel).name)
            assertEquals(texts[0], notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(texts[1], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // Tapping opens the detector screen with the title, text and message id as extras.
            val tap = shadowOf(notification.contentIntent)
            assertTrue(tap.isActivityIntent)
            assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)
            assertEquals(texts, listOf("push_title", "push_message", "push_message_id").map { tap.savedIntent.getStringExtra(it) })
        }
    }

    @Test
    fun pushedMessagesReachTheAppsMessageCallback() {
        val received = mutableListOf<PushMessage>()
        // The callback is set on the PushManager singleton before either message is delivered.
        PushManager.getInstance().setMessageCallback(object : PushMessageCallback {
            override fun onMessageReceived(message: PushMessage) { received += message }
            override fun onNotificationClicked(message: PushMessage) {}
        })
        listOf(OppoPushReceiver::class.java, OppoPushReceiverCompat::class.java).forEachIndexed { i, service ->
            val message = DataMessage().apply { setMessageID("c$i"); setTitle("发现虫草"); setContent("正文") }
            Robolectric.buildService(service, Intent().putExtra("message", message)).create().startCommand(0, 1)
        }
        // Both receivers reach the callback, in the order the messages were delivered.
        assertEquals(listOf("c0", "c1"), received.map { it.messageId })
        assertEquals("发现虫草", received[0].title)
    }

    @Test
    fun signingOutUnregistersThePushToken() {
        TestSupport.signIn(app)
        // Initializing with a signed-in session is what registers the token here.
        PushManager.getInstance().initialize(app)
        waitUntil { registration() != null }

        val center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        center.findViewById<TextView>(R.id.btnLoginOut).performClick()
        // Sign-out takes effect only through the confirm button of its dialog; after that the
        // server's record is removed.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnDialogConfirm).performClick()
        waitUntil { registration() == null }
    }
}
