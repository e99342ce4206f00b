package com.evtefen.cord.push

import android.content.Context
import android.os.Build
import com.evtefen.cord.ApiClient
import com.evtefen.cord.OppoPushConfig
import com.evtefen.cord.TokenManager
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Push manager for initializing and managing push notification providers
 */
class PushManager private constructor() {

    companion object {
        @Volatile
        private var instance: PushManager? = null

        /**
         * Get shared instance
         */
        fun getInstance(): PushManager =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // creating separate instances.
                instance ?: PushManager().also { instance = it }
            }
    }

    private var oppoProvider: OppoPushProvider? = null
    private var messageCallback: PushMessageCallback? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    private var oppoConfig: OppoPushConfig? = null

    /**
     * Detect push provider based on device manufacturer
     */
    private fun detectPushProvider(): PushProvider {
        // Locale.ROOT keeps the matching independent of the device locale; for example, Turkish
        // lowercasing would turn "I" into a dotless i.
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)

        return when {
            manufacturer.contains("oppo") || manufacturer.contains("realme") -> {
                PushProvider.OPPO
            }
            // OnePlus devices are routed to the OPPO provider.
            manufacturer.contains("oneplus") -> {
                PushProvider.OPPO
            }
            manufacturer.contains("vivo") -> {
                PushProvider.VIVO
            }
            manufacturer.contains("huawei") -> {
                PushProvider.HUAWEI
            }
            manufacturer.contains("honor") -> {
                PushProvider.HONOR
            }
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco") -> {
                PushProvider.XIAOMI
            }
            else -> {
                // Unknown manufacturers also fall back to OPPO.
                PushProvider.OPPO
            }
        }
    }

    /**
     * Initialize push service
     */
    fun initialize(context: Context) {
        // Only initialize if user is logged in
        TokenManager.init(context)
        if (!TokenManager.isLoggedIn()) {
            // When logged out, no config is fetched and no provider is created.
            return
        }

        // Fetch push config from server
        scope.launch {
            try {
                val result = ApiClient.getPushConfig()
                result.onSuccess { config ->
                    oppoConfig = config.oppoConfig

                    // Initialize push on main thread
                    withContext(Dispatchers.Main) {
                        // All three paths (success, failure result, thrown exception) initialize
                        // the provider on the main thread, so push starts even without a config.
                        // oppoConfig is only assigned on success, so otherwise it keeps any
                        // earlier value.
                        initPushService(context)
                    }
                }.onFailure {
                    // Fallback: initialize without config
                    withContext(Dispatchers.Main) {
                        initPushService(context)
                    }
                }
            } catch (e: Exception) {
                // Still initialize the provider when fetching the config throws
                withContext(Dispatchers.Main) {
                    initPushService(context)
                }
            }
        }
    }

    /**
     * Initialize push service with detected provider
     */
    private fun initPushService(context: Context) {
        val detectedProvider = detectPushProvider()

        detectedProvider.let { provider ->
            when (provider) {
                PushProvider.OPPO -> {
                    // Only the OPPO branch passes the server config; every other manufacturer also
                    // gets an OPPO provider, built without config.
                    oppoProvider = OppoPushProvider(oppoConfig)
                }
                else -> {
                    // Fallback to OPPO for all other manufacturers
                    oppoProvider = OppoPushProvider()
                }
            }
        }
        // A callback set before this asynchronous initialization is handed to the new provider.
        messageCallback?.let { oppoProvider?.setMessageCallback(it) }

        // Initialize the provider
        oppoProvider?.initialize(context) { success, token, _ ->
            if (success && token != null) {
                registerPushToken(context, token, detectedProvider)
            }
        }
    }

    /**
     * Register push token with server
     */
    private fun registerPushToken(context: Context, token: String, provider: PushProvider) {
        // Checked again because the token callback can arrive after the user has logged out.
        if (!TokenManager.isLoggedIn()) {
            return
        }

        scope.launch {
            try {
                val deviceId = TokenManager.getDeviceId(context)
                val platform = provider.providerName
                val appVersion = getAppVersion(context)

                ApiClient.registerPushToken(
                    deviceId = deviceId,
                    pushToken = token,
                    provider = platform,
                    deviceType = "android",
                    appVersion = appVersion
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Get app version
     */
    private fun getAppVersion(context: Context): String {
        return try {
            // getPackageInfo(String, Int) is deprecated from API 33; a null versionName or any
            // exception yields "1.0.0".
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /**
     * Set message callback to receive push messages
     */
    fun setMessageCallback(callback: PushMessageCallback) {
        messageCallback = callback
        oppoProvider?.setMessageCallback(callback)
    }

    /**
     * Pass a received push message to the app's message callback
     */
    fun onMessageReceived(message: PushMessage) {
        messageCallback?.onMessageReceived(message)
    }

    /**
     * Unregister push token from server
     */
    fun unregisterPushToken(context: Context) {
        scope.launch {
            try {
                val deviceId = TokenManager.getDeviceId(context)
                // Detection depends only on Build.MANUFACTURER, so this gives the same platform
                // name that was used at registration.
                val provider = detectPushProvider()

                ApiClient.unregisterPushToken(
                    deviceId = deviceId,
                    provider = provider.providerName
                )
            } catch (e: Exception) {
            }
        }
    }
}
