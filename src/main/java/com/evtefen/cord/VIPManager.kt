/*
 * Decides whether the detection feature may run by checking the user's membership, online when a
 * connection works and from stored preferences otherwise. One instance per process owns a private
 * SharedPreferences file. The two public suspend entry points probe connectivity, fetch status
 * through ApiClient, and write both the offline token and a status snapshot into that file. The
 * offline check, the cached-status getter and needSync only read what those writes left, so
 * offline checks pass only after at least one successful fetch.
 */
package com.evtefen.cord

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.edit
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VIPManager private constructor(context: Context) {

    companion object {
        private const val TAG = "VIPManager"
        private const val PREFS_NAME = "vip_prefs"

        private const val KEY_OFFLINE_TOKEN = "offline_token"
        private const val KEY_TOKEN_EXPIRE_TIME = "token_expire_time"
        private const val KEY_VIP_EXPIRE_TIME = "vip_expire_time"
        private const val KEY_IS_VIP = "is_vip"
        private const val KEY_IS_TRIAL = "is_trial"
        private const val KEY_VIP_LEVEL = "vip_level"
        private const val KEY_LAST_SYNC_TIME = "last_sync_time"

        @Volatile
        private var instance: VIPManager? = null

        fun getInstance(context: Context): VIPManager {
            // Double-checked locking: the @Volatile read skips the lock once set, and the second
            // null check inside the lock stops two threads from each building an instance. Only
            // the application context is passed in, so no Activity is kept alive.
            return instance ?: synchronized(this) {
                instance ?: VIPManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 在线获取 VIP 状态
     */
    private suspend fun fetchVipStatusOnline(): Result<VipStatus> {
        return ApiClient.getVipStatus()
    }

    /**
     * 检查网络是否可用
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return false

        // When there is no active network, activeNetwork is null, no capabilities come back, and
        // the method returns false.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

        if (capabilities == null || !(
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                )) {
            return false
        }

        // 验证真实联网（带超时）
        return try {
            // The connection must complete within 3000 ms, and any failure counts as offline. This
            // blocks the calling thread, which is why both callers switch to Dispatchers.IO first.
            Socket().use { sock ->
                sock.connect(InetSocketAddress("223.5.5.5", 53), 3000)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检查时间字符串是否已过期
     */
    private fun isTimeExpired(timeStr: String): Boolean {
        return try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Times are read in the device's default time zone.
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val expireDate = dateFormat.parse(timeStr)
            val now = Date()
            expireDate?.before(now) ?: true
        } catch (e: Exception) {
            // A stored string that does not match the pattern counts as expired, so malformed data
            // leads to denial rather than access.
            true
        }
    }

    /**
     * 保存离线 Token 到本地
     */
    private fun saveOfflineToken(vipStatus: VipStatus) {
        // If the response has no token, nothing is written and any earlier token and its expiry
        // stay in place.
        vipStatus.offlineToken?.let { token ->
            prefs.edit {
                putString(KEY_OFFLINE_TOKEN, token)
                // A null expiry removes the key, and verifyOffline then skips the token-expiry
                // check entirely.
                putString(KEY_TOKEN_EXPIRE_TIME, vipStatus.tokenExpireTime)
            }
        }
    }

    /**
     * 缓存 VIP 状态到本地
     */
    private fun saveVipStatusToCache(vipStatus: VipStatus) {
        prefs.edit {
            putBoolean(KEY_IS_VIP, vipStatus.isVip)
            putBoolean(KEY_IS_TRIAL, vipStatus.isTrial)
            putInt(KEY_VIP_LEVEL, vipStatus.vipLevel)
            putString(KEY_VIP_EXPIRE_TIME, vipStatus.expireTime)
            // This records the sync moment that needSync compares against. It is written only on a
            // successful fetch.
            putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis())
        }
    }

    /**
     * 离线验证
     */
    private fun verifyOffline(): DetectionPermissionResult {
        // The checks run in a fixed order: token present, token not expired, membership not
        // expired, isVip. The first one that fails supplies the denial message.
        val offlineToken = prefs.getString(KEY_OFFLINE_TOKEN, null)
        val tokenExpireTime = prefs.getString(KEY_TOKEN_EXPIRE_TIME, null)
        val vipExpireTime = prefs.getString(KEY_VIP_EXPIRE_TIME, null)
        val isVip = prefs.getBoolean(KEY_IS_VIP, false)
        val vipLevel = prefs.getInt(KEY_VIP_LEVEL, 0)

        // 检查是否有离线 Token
        if (offlineToken.isNullOrEmpty()) {
            return DetectionPermissionResult.Denied("未找到离线验证信息，请联网后重试")
        }

        // 检查 Token 是否过期
        tokenExpireTime?.let {
            if (isTimeExpired(it)) {
                return DetectionPermissionResult.Denied("离线验证已过期，请联网刷新")
            }
        }

        // 检查 VIP 是否过期
        vipExpireTime?.let {
            if (isTimeExpired(it)) {
                return DetectionPermissionResult.Denied("会员已过期，请续费后使用")
            }
        }

        // 检查是否是 VIP 用户
        if (!isVip) {
            return DetectionPermissionResult.Denied("需要开通会员才能使用检测功能")
        }

        // The level comes from the last cached fetch and defaults to 0 if none was stored.
        return DetectionPermissionResult.GrantedOffline(vipLevel, "离线验证通过")
    }

    /**
     * 检查检测权限
     */
    suspend fun checkDetectionPermission(): DetectionPermissionResult = withContext(Dispatchers.IO) {
        // 1. 检测网络是否可用
        if (!isNetworkAvailable()) {
            return@withContext verifyOffline()
        }

        // 2. 联网状态，获取在线 VIP 状态
        val result = fetchVipStatusOnline()

        // When the network is up but the fetch fails or yields null, control falls through to the
        // final denial; the offline path is not tried.
        if (result.isSuccess) {
            val vipStatus = result.getOrNull()

            if (vipStatus != null) {
                // 在线获取成功，保存离线 Token
                saveOfflineToken(vipStatus)
                // 缓存 VIP 状态
                saveVipStatusToCache(vipStatus)

                // 检查 VIP 状态
                return@withContext if (vipStatus.isVip) {
                    DetectionPermissionResult.Granted(
                        isTrial = vipStatus.isTrial,
                        vipLevel = vipStatus.vipLevel,
                        remainingDays = vipStatus.remainingDays
                    )
                } else {
                    DetectionPermissionResult.Denied("需要开通会员才能使用检测功能")
                }
            }
        }

        // 在线获取失败，拒绝权限
        return@withContext DetectionPermissionResult.Denied("验证服务暂时不可用，请稍后重试")
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        // This removes the token and the snapshot together, so verifyOffline denies and needSync
        // returns true until the next successful fetch.
        prefs.edit { clear() }
    }

    /**
     * 获取缓存的VIP状态
     */
    fun getCachedVipStatus(): CachedVipStatus {
        return CachedVipStatus(
            isVip = prefs.getBoolean(KEY_IS_VIP, false),
            isTrial = prefs.getBoolean(KEY_IS_TRIAL, false),
            vipLevel = prefs.getInt(KEY_VIP_LEVEL, 0),
            expireTime = prefs.getString(KEY_VIP_EXPIRE_TIME, null),
            lastSyncTime = prefs.getLong(KEY_LAST_SYNC_TIME, 0)
        )
    }

    /**
     * 是否需要同步（超过1小时未同步）
     */
    fun needSync(): Boolean {
        val lastSync = prefs.getLong(KEY_LAST_SYNC_TIME, 0)
        // 3600000 ms is one hour. With no stored sync the default of 0 makes the difference equal
        // the current epoch time, so the result is true.
        return System.currentTimeMillis() - lastSync > 3600000 // 1小时
    }

    /**
     * 同步VIP状态
     */
    suspend fun syncVipStatusIfNetworkAvailable(): VipSyncResult = withContext(Dispatchers.IO) {
        if (!isNetworkAvailable()) {
            return@withContext VipSyncResult.NoNetwork
        }

        try {
            val result = fetchVipStatusOnline()
            if (result.isSuccess) {
                val vipStatus = result.getOrNull()
                if (vipStatus != null) {
                    // 保存离线 Token
                    saveOfflineToken(vipStatus)
                    // 缓存 VIP 状态
                    saveVipStatusToCache(vipStatus)

                    // Success only means the fetch worked; isVip may still be false.
                    VipSyncResult.Success(
                        isVip = vipStatus.isVip,
                        vipLevel = vipStatus.vipLevel,
                        isTrial = vipStatus.isTrial
                    )
                } else {
                    VipSyncResult.Failure("VIP 状态为空")
                }
            } else {
                // The failed Result's exception message is used when present, otherwise a generic
                // message.
                VipSyncResult.Failure(result.exceptionOrNull()?.message ?: "获取 VIP 状态失败")
            }
        } catch (e: Exception) {
            VipSyncResult.Failure(e.message ?: "未知错误")
        }
    }
}
