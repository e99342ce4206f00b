package com.evtefen.cord

/**
 * Returns normally in every case, so callers cannot tell whether the usage was recorded.
 */
internal suspend fun logPhoneUsage() {
    try {
        ApiClient.logPersonalInfoUsage("phone", "账号登录")
    } catch (_: Exception) {
        // Usage logging is best-effort; failures are ignored
    }
}
