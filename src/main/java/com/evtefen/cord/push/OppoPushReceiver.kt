/*
 * Receives OPPO data messages, converts each one to a PushMessage, hands it to the PushManager
 * singleton, and posts a system notification that opens MainActivity. Conversion, dispatch and
 * display run in that order inside one try block, so a failure in conversion or dispatch means no
 * notification is shown.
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
 * OPPO PUSH 消息接收器
 */
class OppoPushReceiver : CompatibleDataMessageCallbackService() {

    /**
     * 处理 DataMessage
     */
    override fun processMessage(context: Context, dataMessage: DataMessage) {
        // Any exception ends the handling of this message without being rethrown.
        try {
            // 转换为通用 PushMessage
            val pushMessage = buildPushMessage(dataMessage)

            PushManager.getInstance().onMessageReceived(pushMessage)

            // 显示通知
            showNotification(context, pushMessage)

        } catch (e: Exception) {
        }
    }

    /**
     * 构建通用 PushMessage
     */
    private fun buildPushMessage(message: DataMessage): PushMessage {
        val data = mutableMapOf<String, String>()

        // 自定义数据
        message.content?.let { data["content"] = it }
        message.description?.let { data["description"] = it }

        // The title falls back to a fixed default. The text prefers description, then content,
        // then empty: description "a" with content "b" gives "a", and both null gives "". Both raw
        // fields are also kept in extras under their own keys.
        return PushMessage(
            title = message.title ?: "新消息",
            content = message.description ?: message.content ?: "",
            extras = data,
            messageId = message.messageID
        )
    }

    /**
     * 显示通知
     */
    private fun showNotification(context: Context, message: PushMessage) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // 创建通知渠道（Android O+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not reset the user's settings
                // for it, so this can run on every message.
                val channel = SystemCompat.createPushChannel()
                SystemCompat.setChannelDescription(channel)
                channel.enableLights(true)
                channel.enableVibration(true)

                notificationManager.createNotificationChannel(channel)
            }

            // 点击通知跳转
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("push_message", message.content)
                putExtra("push_title", message.title)
                putExtra("push_message_id", message.messageId)
            }
            // The message id's hash serves both as the PendingIntent request code and as the
            // notification id below. A null id gives 0, so all messages without an id share one
            // notification slot and one PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces
            // with those of the latest message.
            val pendingIntent = PendingIntent.getActivity(
                context,
                message.messageId?.hashCode() ?: 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // 构建通知
            val notification = NotificationCompat.Builder(context, "oppo_push_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message.title)
                .setContentText(message.content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .build()

            // 显示通知
            notificationManager.notify(message.messageId?.hashCode() ?: 0, notification)

        } catch (e: Exception) {
        }
    }

    companion object
}
