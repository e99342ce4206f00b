/*
 * Does the same conversion, dispatch to PushManager and notification display as OppoPushReceiver.
 * The difference is that it creates its channel through createCompatPushChannel and posts to the
 * "oppo_push_channel_compat" channel id.
 */
package com.evtefen.cord.push

import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evtefen.cord.MainActivity
import com.evtefen.cord.R
import com.evtefen.cord.SystemCompat
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService

/**
 * OPPO PUSH 兼容消息接收器（使用独立的兼容通知渠道）
 */
class OppoPushReceiverCompat : CompatibleDataMessageCallbackService() {

    override fun processMessage(context: Context, dataMessage: DataMessage) {
        // showNotification has no try of its own, so any exception there, as in conversion or
        // dispatch, is caught here and the message is dropped without being rethrown.
        try {
            val pushMessage = buildPushMessage(dataMessage)

            PushManager.getInstance().onMessageReceived(pushMessage)

            // 显示系统通知
            showNotification(context, pushMessage)
        } catch (e: Exception) {
        }
    }

    private fun buildPushMessage(message: DataMessage): PushMessage {
        val data = mutableMapOf<String, String>()
        message.content?.let { data["content"] = it }
        message.description?.let { data["description"] = it }

        // Uses the same fallbacks as the other receiver. With a null description and content "b",
        // the text is "b"; with both null, the text is empty.
        return PushMessage(
            title = message.title ?: "新消息",
            content = message.description ?: message.content ?: "",
            extras = data,
            messageId = message.messageID
        )
    }

    private fun showNotification(context: Context, message: PushMessage) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = SystemCompat.createCompatPushChannel()
            SystemCompat.setChannelDescription(channel)
            channel.enableLights(true)
            channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("push_message", message.content)
            putExtra("push_title", message.title)
            putExtra("push_message_id", message.messageId)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            message.messageId?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // On Android O and later, this channel id has to name an existing channel for the
        // notification to appear.
        val notification = NotificationCompat.Builder(context, "oppo_push_channel_compat")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.title)
            .setContentText(message.content)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        // With a null messageId the id is 0, so a second message without an id replaces the first
        // notification instead of adding another.
        manager.notify(message.messageId?.hashCode() ?: 0, notification)
    }

    companion object
}
