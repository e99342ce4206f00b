/*
 * Application entry point that stores itself in a static instance, initialises ActivityManager and
 * subscribes to process-wide lifecycle events in onCreate. Push setup and notification channels
 * are created only when a caller invokes initPrivacyRequiredComponents, not at startup. On each
 * move to the foreground, a logged-in user's device model and OS version are reported through
 * ApiClient on a background coroutine. Failures in push setup and logging are swallowed.
 */
package com.evtefen.cord

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.evtefen.cord.push.PushManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CordApplication : Application(), LifecycleObserver {

    companion object {
        private const val TAG = "CordApplication"

        const val CHANNEL_ID_DEFAULT = "default_channel"
        const val CHANNEL_ID_IMPORTANT = "important_channel"
        const val CHANNEL_ID_LOW = "low_channel"

        /**
         * Set at the start of onCreate; because it is lateinit, reading it earlier throws.
         */
        lateinit var instance: CordApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        ActivityManager.init(this)
        // ProcessLifecycleOwner fires ON_START when the app as a whole comes to the foreground,
        // not once per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            
            val defaultChannel = NotificationChannel(
                CHANNEL_ID_DEFAULT,
                getString(R.string.channel_name_default),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = getString(R.string.channel_desc_default)
                enableLights(true)
                enableVibration(true)
            }

            val importantChannel = NotificationChannel(
                CHANNEL_ID_IMPORTANT,
                getString(R.string.channel_name_important),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = getString(R.string.channel_desc_important)
                enableLights(true)
                enableVibration(true)
            }

            val lowChannel = NotificationChannel(
                CHANNEL_ID_LOW,
                getString(R.string.channel_name_low),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.channel_desc_low)
            }

            notificationManager.createNotificationChannels(
                listOf(defaultChannel, importantChannel, lowChannel)
            )
        }
    }

    private fun initPushService() {
        try {
            // Exceptions are dropped here, so channel creation in initPrivacyRequiredComponents
            // still runs afterwards.
            PushManager.getInstance().initialize(this)
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun logDeviceInfoUsage() {
        if (!TokenManager.isLoggedIn()) return

        val deviceInfo = mapOf(
            "model" to Build.MODEL,
            "os_version" to "Android ${Build.VERSION.RELEASE}"
        )

        // Each call launches a new unscoped coroutine; both log calls share one try, so if the
        // first throws, the second is skipped.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ApiClient.logPersonalInfoUsage(
                    "device_model",
                    "应用性能优化",
                    deviceInfo
                )
                ApiClient.logPersonalInfoUsage(
                    "device_os",
                    "应用性能优化",
                    deviceInfo
                )
            } catch (e: Exception) {
            }
        }
    }

    fun initPrivacyRequiredComponents() {
        initPushService()
        createNotificationChannels()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForeground() {
        // This runs before logDeviceInfoUsage checks isLoggedIn, so that check happens only after
        // TokenManager reports it is initialised.
        if (!TokenManager.isInitialized()) return
        logDeviceInfoUsage()
    }
}
