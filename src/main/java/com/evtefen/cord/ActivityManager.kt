/*
 * Keeps a list of the process's live activities in creation order, fed by the lifecycle callbacks
 * that init registers, so the last entry is the newest activity. When an activity starts or
 * resumes, TokenManager is initialized and it reports the kicked-out status, handleKickedOut posts
 * work to the main thread. That work clears the flag, shows a toast on the newest activity, opens
 * LoginActivity in a fresh task and finishes the tracked activities. isShowingKickedOut lets a
 * burst of callbacks trigger only one handling and reopens three seconds after the posted block
 * runs. Activities created before init is called are never added to the list.
 */
package com.evtefen.cord

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Activity 生命周期回调
 * 实时监听用户当前的 Activity
 */
object ActivityManager : Application.ActivityLifecycleCallbacks {

    private const val TAG = "ActivityManager"

    @Volatile
    private var isShowingKickedOut = false

    // Activity 栈
    private val activityStack = mutableListOf<Activity>()

    /**
     * 获取当前 Activity
     */
    fun getCurrentActivity(): Activity? = activityStack.lastOrNull()

    /**
     * 关闭所有 Activity（除了指定的）
     */
    private fun finishAllActivitiesExcept(except: Activity?) {
        // The iterator's remove lets entries be dropped during the loop, where removing from
        // activityStack directly would throw ConcurrentModificationException. With null as the
        // argument, every activity not already finishing is finished, while ones already finishing
        // stay until onActivityDestroyed removes them.
        val iterator = activityStack.iterator()
        while (iterator.hasNext()) {
            val activity = iterator.next()
            if (activity != except && !activity.isFinishing) {
                activity.finish()
                iterator.remove()
            }
        }
    }

    fun handleKickedOut() {
        // 防止重复弹窗
        if (isShowingKickedOut) return
        isShowingKickedOut = true

        // 在 UI 线程处理
        Handler(Looper.getMainLooper()).post {
            // Read inside the posted block, so it reflects the list when the block runs on the
            // main thread, not when handleKickedOut was called.
            val currentActivity = getCurrentActivity()

            currentActivity?.let { activity ->
                if (!activity.isFinishing && !activity.isDestroyed) {

                    // 1. 清除标记
                    TokenManager.clearKickedOutFlag()

                    // 2. 显示提示信息
                    Toast.makeText(activity, "您的账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show()

                    // 3. 跳转到登录页面
                    val intent = Intent(activity, LoginActivity::class.java).apply {
                        // CLEAR_TASK together with NEW_TASK empties the existing task, so
                        // LoginActivity becomes its only activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    activity.startActivity(intent)

                    // 4. 关闭所有 Activity
                    finishAllActivitiesExcept(null)
                }
            }

            // 3000毫秒后重置，准备下一次检测
            Handler(Looper.getMainLooper()).postDelayed({
                // This reset runs even when no live activity was found; in that case
                // TokenManager's flag was not cleared, so a later start or resume can trigger the
                // handling again.
                isShowingKickedOut = false
            }, 3000)
        }
    }

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Adding on create and removing on destroy keeps the newest living activity at the end of
        // the list.
        activityStack.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityStack.remove(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // Checks nothing until TokenManager reports that it is initialized.
        if (!TokenManager.isInitialized()) return
        if (TokenManager.checkKickedOutStatus() && !isShowingKickedOut) {
            handleKickedOut()
        }
    }

    /**
     * Starting and resuming usually fire back to back, and the isShowingKickedOut check turns the
     * pair into a single handling.
     */
    override fun onActivityStarted(activity: Activity) {
        if (!TokenManager.isInitialized()) return
        if (TokenManager.checkKickedOutStatus() && !isShowingKickedOut) {
            handleKickedOut()
        }
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStopped(activity: Activity) {}
}
