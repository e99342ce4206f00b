/*
 * Checks a server for a newer app version, shows an update dialog, and sends the user on to an app
 * store or a download link. checkUpdate reads the local version name, version code and channel,
 * calls ApiClient off the main thread, then on the main thread either shows the dialog, shows a
 * toast or only invokes the callback. The object keeps its state in one SharedPreferences file:
 * the time of the last successful check, which shouldAutoCheck compares against a 24-hour
 * interval, and one ignored version name, which suppresses the dialog for optional updates. Each
 * check and each dialog button choice is also reported through a background log call whose errors
 * are swallowed.
 */
package com.evtefen.cord

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 版本更新管理器
 * 负责检查更新、显示更新对话框、处理用户交互
 */
object VersionUpdateManager {

    private const val TAG = "VersionUpdateManager"
    /**
     * Preference file and keys shared by the ignore, check-time and auto-check helpers below;
     * renaming any of them drops the stored values.
     */
    private const val PREFS_NAME = "version_update_prefs"
    private const val KEY_LAST_CHECK_TIME = "last_check_time"
    private const val KEY_IGNORED_VERSION = "ignored_version"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an Int.
     */
    private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000 // 24小时

    /**
     * 检查更新
     * @param context 上下文
     * @param showNoUpdateToast 是否显示"已是最新版本"
     * @param onComplete 检查完成回调
     */
    fun checkUpdate(
        context: Context,
        showNoUpdateToast: Boolean = false,
        onComplete: ((hasUpdate: Boolean) -> Unit)? = null
    ) {
        // These values are read on the caller's thread before the coroutine starts, so the request
        // uses the installed package state at call time.
        val versionName = getCurrentVersionName(context)
        val versionCode = getCurrentVersionCode(context)
        val channel = getChannel(context)
        val deviceId = TokenManager.getDeviceId(context)

        // 手动检查时清除忽略记录
        if (showNoUpdateToast) {
            // A manual check (showNoUpdateToast = true) forgets the ignored version first, so a
            // version the user skipped earlier shows the dialog again.
            clearIgnoredVersion(context)
        }

        // A fresh scope is created per call and never cancelled; the Main dispatcher lets the
        // toast and dialog code below touch the UI directly.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The network call runs on the IO dispatcher and its Result is delivered back on
                // Main.
                val result = withContext(Dispatchers.IO) {
                    ApiClient.checkVersionUpdate(versionName, versionCode, channel, deviceId)
                }

                result.onSuccess { response ->
                    // 记录检查时间
                    recordCheckTime(context)

                    // 上报检查日志（手动检查也上报）
                    reportCheckLog(context, response.hasUpdate, null)

                    // The check time is only recorded on a successful response, so failed checks
                    // do not reset the 24-hour auto-check window.
                    if (response.hasUpdate) {
                        // 检查是否已忽略此版本
                        if (!response.forceUpdate && isVersionIgnored(context, response.versionName)) {
                            onComplete?.invoke(false)
                            return@launch
                        }
                        // Precondition: when an update is shown, the context passed to checkUpdate
                        // must be an Activity, or this cast throws and the catch below reports
                        // false.
                        showUpdateDialog(context as Activity, response)
                        onComplete?.invoke(true)
                    } else {
                        if (showNoUpdateToast) {
                            Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                        }
                        onComplete?.invoke(false)
                    }
                }.onFailure {
                    if (showNoUpdateToast) {
                        Toast.makeText(context, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                    onComplete?.invoke(false)
                }
            } catch (e: Exception) {
                // Handles exceptions thrown outside the Result, such as the Activity cast above or
                // dialog creation.
                if (showNoUpdateToast) {
                    Toast.makeText(context, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
                onComplete?.invoke(false)
            }
        }
    }

    /**
     * 显示更新对话框
     */
    private fun showUpdateDialog(activity: Activity, versionInfo: VersionInfoResponse) {
        // A dialog cannot be shown on a finishing or destroyed Activity, so the update is silently
        // skipped.
        if (activity.isFinishing || activity.isDestroyed) return

        val dialog = Dialog(activity, R.style.CommonDialog)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_version_update, null)
        dialog.setContentView(view)
        // With forceUpdate, back and outside taps cannot dismiss the dialog, and the Later button
        // is hidden below, leaving Update as the only exit.
        dialog.setCancelable(!versionInfo.forceUpdate)
        dialog.setCanceledOnTouchOutside(!versionInfo.forceUpdate)

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvVersionInfo = view.findViewById<TextView>(R.id.tvVersionInfo)
        val tvUpdateMessage = view.findViewById<TextView>(R.id.tvUpdateMessage)
        val btnUpdate = view.findViewById<Button>(R.id.btnUpdate)
        val btnLater = view.findViewById<Button>(R.id.btnLater)

        // 设置内容
        tvTitle.text = versionInfo.updateTitle
        tvVersionInfo.text = "新版本: ${versionInfo.versionName} (${versionInfo.fileSizeText})"
        // The message may carry a literal backslash-n pair, which is turned into real line breaks.
        tvUpdateMessage.text = versionInfo.updateMessage.replace("\\n", "\n")

        // 更新按钮
        btnUpdate.setOnClickListener {
            dialog.dismiss()
            openAppStore(activity, versionInfo)
            // 上报日志：用户选择更新，不忽略
            reportCheckLog(activity, true, true)
        }

        // 稍后按钮（强制更新时隐藏）
        if (versionInfo.forceUpdate) {
            btnLater.visibility = View.GONE
        } else {
            btnLater.setOnClickListener {
                dialog.dismiss()
                // Only one version name is stored; skipping version 2.1.0 and later 2.2.0 leaves
                // only 2.2.0 ignored.
                ignoreVersion(activity, versionInfo.versionName)
                // 上报日志：用户选择忽略
                reportCheckLog(activity, true, false)
            }
        }

        dialog.show()
    }

    /**
     * 上报版本检查日志
     * @param userChoseUpdate 用户是否选择更新(仅hasUpdate=true时有意义)
     */
    private fun reportCheckLog(context: Context, hasUpdate: Boolean, userChoseUpdate: Boolean?) {
        // skipped is null when there is no update, otherwise true only when userChoseUpdate is
        // false. The post-check report passes null, as the user has not answered yet.
        val logRequest = VersionLogRequest(
            currentVersion = getCurrentVersionName(context),
            channel = getChannel(context),
            deviceId = TokenManager.getDeviceId(context),
            hasUpdate = hasUpdate,
            userChoseUpdate = userChoseUpdate,
            skipped = if (hasUpdate) (userChoseUpdate == false) else null
        )

        // Fire-and-forget: the report never blocks the UI, and any failure is dropped.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ApiClient.reportVersionCheckLog(logRequest)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 根据渠道打开对应应用商店
     */
    private fun openAppStore(context: Context, versionInfo: VersionInfoResponse) {
        val deviceBrand = getDeviceBrand()
        // The store is picked from the device brand, which is separate from the build's CHANNEL
        // metadata used for the fallback link.
        val channel = getChannelByBrand(deviceBrand)

        // 优先使用该渠道的商店链接
        val storeUrl = versionInfo.storeUrls?.getUrlByChannel(channel)
        // A store link identical to downloadUrl is skipped, so the channel link is tried before
        // the plain download link.
        if (!storeUrl.isNullOrEmpty() && storeUrl != versionInfo.downloadUrl) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return
            } catch (e: Exception) {
            }
        }

        // 使用用户所属渠道的链接
        val userUrl = versionInfo.getUrlByChannel(getChannel(context))
        // If no activity can handle the channel link, or parsing fails, the browser download of
        // downloadUrl is tried as the last step.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(userUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // 打开下载链接
            openBrowserDownload(context, versionInfo.downloadUrl)
        }
    }

    /**
     * 根据品牌获取渠道标识
     */
    private fun getChannelByBrand(brand: String): String {
        // The first matching branch wins, so order matters; for example, BRAND "HONOR" becomes
        // "honor" and maps to "huawei".
        return when {
            brand.contains("huawei") || brand.contains("honor") -> "huawei"
            brand.contains("oppo") -> "oppo"
            brand.contains("vivo") -> "vivo"
            brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("mi") -> "xiaomi"
            brand.contains("samsung") -> "samsung"
            brand.contains("meizu") -> "meizu"
            brand.contains("lenovo") -> "lenovo"
            else -> "official"
        }
    }

    /**
     * 获取设备品牌
     */
    private fun getDeviceBrand(): String {
        // Lowercasing with Locale.ROOT keeps the contains checks independent of the device
        // language.
        return Build.BRAND?.lowercase(Locale.ROOT) ?: ""
    }

    /**
     * 使用浏览器下载
     */
    private fun openBrowserDownload(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Reached only when even the download link cannot be opened.
            Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 忽略此版本
     */
    private fun ignoreVersion(context: Context, versionName: String) {
        // apply writes asynchronously; the in-memory value is visible to isVersionIgnored right
        // away.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_IGNORED_VERSION, versionName)
            .apply()
    }

    /**
     * 检查版本是否已被忽略
     */
    private fun isVersionIgnored(context: Context, versionName: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ignoredVersion = prefs.getString(KEY_IGNORED_VERSION, null)
        // When nothing is stored, getString returns null, which never equals a real version name,
        // so the result is false.
        return ignoredVersion == versionName
    }

    /**
     * 清除忽略记录
     */
    fun clearIgnoredVersion(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_IGNORED_VERSION)
            .apply()
    }

    /**
     * 记录上次检查时间
     */
    private fun recordCheckTime(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis())
            .apply()
    }

    /**
     * 判断是否需要检查更新（24小时间隔）
     */
    fun shouldAutoCheck(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, 0)
        // With no stored time the default 0 makes the first call return true; the comparison is
        // strict, so exactly 24 hours is not yet enough.
        return System.currentTimeMillis() - lastCheckTime > CHECK_INTERVAL_MS
    }

    /**
     * 获取当前版本号
     */
    fun getCurrentVersionName(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A missing versionName or a lookup failure both yield "1.0.0".
            val versionName = packageInfo.versionName ?: "1.0.0"
            normalizeVersionName(versionName)
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /**
     * 规范版本号为三段式 (1.3 → 1.3.0)
     */
    private fun normalizeVersionName(versionName: String): String {
        val parts = versionName.split(".")
        return when (parts.size) {
            1 -> "${parts[0]}.0.0"
            2 -> "${parts[0]}.${parts[1]}.0"
            3 -> versionName
            else -> parts.take(3).joinToString(".")
        }
    }

    /**
     * 获取当前构建号
     */
    fun getCurrentVersionCode(context: Context): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // From API 28 the long version code is read and converted with toInt; older versions
            // use the deprecated Int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            1
        }
    }

    /**
     * 获取渠道标识
     */
    fun getChannel(context: Context): String {
        return try {
            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                android.content.pm.PackageManager.GET_META_DATA
            )
            // Reads the CHANNEL entry from the application meta-data; if the entry is missing or
            // the lookup fails, the result is "official".
            applicationInfo.metaData?.getString("CHANNEL") ?: "official"
        } catch (e: Exception) {
            "official"
        }
    }
}
