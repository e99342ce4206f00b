package com.evtefen.cord

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 会话存储（SharedPreferences "token_prefs"）：令牌及其过期时间、令牌刷新、被踢下线标记、设备信息、
 * 用户信息和服务端返回的VIP状态。检测权限只由 saveVipStatus 保存的VIP状态得出。
 * Before init every getter returns its empty value and every setter does nothing.
 */
object TokenManager {

    private const val PREFS_NAME = "token_prefs"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_EXPIRE_TIME = "token_expire_time"
    private const val KEY_KICKED_OUT = "kicked_out"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_PHONE = "phone"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AVATAR = "avatar"
    private const val KEY_VIP_LEVEL = "vip_level"
    private const val KEY_HAS_PASSWORD = "has_password"
    private const val KEY_IS_VIP = "is_vip"
    private const val KEY_IS_TRIAL = "is_trial"
    private const val KEY_TRIAL_END_TIME = "trial_end_time"

    // The access token is refreshed once it expires within this margin.
    private const val REFRESH_MARGIN_MS = 5 * 60 * 1000L
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    private var prefs: SharedPreferences? = null

    // Concurrent gated calls share one refresh, since a refresh token is good for one use.
    private val refreshMutex = Mutex()

    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    fun isInitialized(): Boolean = prefs != null

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        prefs?.edit()?.apply(block)?.apply()
    }

    // ================= 令牌 =================

    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrEmpty()

    fun getAccessToken(): String? = prefs?.getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs?.getString(KEY_REFRESH_TOKEN, null)

    /**
     * expiresIn is in seconds; it is stored as the absolute time the access token expires.
     */
    fun saveTokens(accessToken: String, refreshToken: String, expiresIn: Long) = edit {
        putString(KEY_ACCESS_TOKEN, accessToken)
        putString(KEY_REFRESH_TOKEN, refreshToken)
        putLong(KEY_EXPIRE_TIME, System.currentTimeMillis() + expiresIn * 1000)
        // A new session is not the one that was kicked out (a late 401 of the old one may have set the flag).
        remove(KEY_KICKED_OUT)
    }

    /**
     * True when there is no session or the access token is not yet due, or after a successful
     * refresh. False when the refresh fails; a failure naming another device sets the kicked-out
     * flag.
     */
    suspend fun refreshTokenIfNeeded(): Boolean {
        refreshMutex.withLock {
            val refreshToken = getRefreshToken()
            if (!isLoggedIn() || refreshToken.isNullOrEmpty()) return true
            val expireTime = prefs?.getLong(KEY_EXPIRE_TIME, 0L) ?: 0L
            if (System.currentTimeMillis() < expireTime - REFRESH_MARGIN_MS) return true

            val result = ApiClient.refreshToken(refreshToken, deviceId())
            result.onSuccess { saveTokens(it.accessToken, it.refreshToken, it.expiresIn) }
            result.exceptionOrNull()?.let { error ->
                if (error.message?.contains("其他设备") == true) setKickedOutFlag()
            }
            return result.isSuccess
        }
    }

    fun checkKickedOutStatus(): Boolean = prefs?.getBoolean(KEY_KICKED_OUT, false) ?: false

    /**
     * The server has ended this session, so it is cleared and only the flag is kept.
     */
    fun setKickedOutFlag() {
        clear()
        edit { putBoolean(KEY_KICKED_OUT, true) }
    }

    fun clearKickedOutFlag() = edit { remove(KEY_KICKED_OUT) }

    /**
     * 退出登录：清除会话、用户信息和VIP状态，设备ID保留
     */
    fun clear() {
        val deviceId = prefs?.getString(KEY_DEVICE_ID, null)
        edit {
            this.clear()
            putString(KEY_DEVICE_ID, deviceId)
        }
    }

    // ================= 设备 =================

    fun getDeviceId(context: Context): String {
        init(context)
        return deviceId()
    }

    // Generated once and stored, so the server sees the same id on every request.
    private fun deviceId(): String =
        prefs?.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also { id ->
            edit { putString(KEY_DEVICE_ID, id) }
        }

    fun getDeviceInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}"

    // ================= 用户信息 =================

    /**
     * A null hasPassword keeps the stored flag.
     */
    fun saveUserInfo(
        userId: Long,
        phone: String,
        nickname: String,
        avatar: String,
        vipLevel: Int,
        hasPassword: Boolean? = null
    ) = edit {
        putLong(KEY_USER_ID, userId)
        putString(KEY_PHONE, phone)
        putString(KEY_NICKNAME, nickname)
        putString(KEY_AVATAR, avatar)
        putInt(KEY_VIP_LEVEL, vipLevel)
        hasPassword?.let { putBoolean(KEY_HAS_PASSWORD, it) }
    }

    fun getUserId(): Long = prefs?.getLong(KEY_USER_ID, 0L) ?: 0L

    fun getPhone(): String? = prefs?.getString(KEY_PHONE, null)

    fun savePhone(phone: String) = edit { putString(KEY_PHONE, phone) }

    fun getNickname(): String? = prefs?.getString(KEY_NICKNAME, null)

    fun getAvatar(): String? = prefs?.getString(KEY_AVATAR, null)

    fun getVipLevel(): Int = prefs?.getInt(KEY_VIP_LEVEL, 0) ?: 0

    fun hasPassword(): Boolean = prefs?.getBoolean(KEY_HAS_PASSWORD, false) ?: false

    fun setHasPassword(hasPassword: Boolean) = edit { putBoolean(KEY_HAS_PASSWORD, hasPassword) }

    // ================= VIP与检测权限 =================

    /**
     * Stores the VIP status the server reported. The trial's remaining days are kept as an end
     * time, so they keep counting down until the next report.
     */
    fun saveVipStatus(isVip: Boolean, isTrial: Boolean, vipLevel: Int, remainingDays: Int) = edit {
        putBoolean(KEY_IS_VIP, isVip)
        putBoolean(KEY_IS_TRIAL, isTrial)
        putInt(KEY_VIP_LEVEL, vipLevel)
        putLong(KEY_TRIAL_END_TIME, System.currentTimeMillis() + remainingDays * DAY_MS)
    }

    /**
     * VIP -> VIP; trial with days left -> FREE_TRIAL(days); anything else -> NO_PERMISSION.
     */
    fun getDetectionPermissionStatus(): DetectionPermissionStatus {
        val p = prefs ?: return DetectionPermissionStatus.NO_PERMISSION
        val leftMs = p.getLong(KEY_TRIAL_END_TIME, 0L) - System.currentTimeMillis()
        val remainingDays = ((leftMs + DAY_MS - 1) / DAY_MS).toInt()
        return when {
            p.getBoolean(KEY_IS_VIP, false) -> DetectionPermissionStatus.VIP
            p.getBoolean(KEY_IS_TRIAL, false) && remainingDays > 0 ->
                DetectionPermissionStatus.FREE_TRIAL(remainingDays)
            else -> DetectionPermissionStatus.NO_PERMISSION
        }
    }

    fun hasDetectionPermission(): Boolean =
        getDetectionPermissionStatus() != DetectionPermissionStatus.NO_PERMISSION
}
