/*
 * Shows the detail page for one kind of personal data. It reads the type and title from the
 * launching intent, asks ApiClient for that type's detail over the chosen time range, and fills in
 * the content, the purpose and one count row per scenario. If the request returns a failure or
 * throws, it shows an error toast and falls back to values built on the device from TokenManager,
 * Build and fixed scenario tables. Picking a range in the dialog stores its label, maps it to a
 * code through TIME_RANGE_MAP and repeats the request. One loading dialog is created lazily,
 * reused across requests, and dismissed and cleared in onDestroy.
 */
package com.evtefen.cord

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * 信息收集详情页
 * 从服务器获取真实数据，获取失败时显示本地默认数据
 */
class InfoCollectActivity : AppCompatActivity() {

    private lateinit var btnBack: LinearLayout
    private lateinit var tvTitle: TextView
    private lateinit var tvContent: TextView
    private lateinit var tvPurpose: TextView
    private lateinit var layoutTimeRange: LinearLayout
    private lateinit var tvTimeRange: TextView
    private lateinit var layoutScenarioList: LinearLayout

    /**
     * Set in loadInfoData before any request. loadDetailFromServer and displayLocalData read it,
     * so they must not run before that.
     */
    private lateinit var infoType: String
    /**
     * Must equal a key of TIME_RANGE_MAP and one of the dialog items. The default label maps to
     * "year".
     */
    private var currentTimeRangeText = "近一年"
    private var loadingDialog: LoadingDialog? = null

    companion object {
        const val EXTRA_INFO_TYPE = "info_type"
        const val EXTRA_INFO_TITLE = "info_title"

        // 时间范围映射
        val TIME_RANGE_MAP = mapOf(
            "近一周" to "week",
            "近一月" to "month",
            "近三月" to "quarter",
            "近半年" to "half_year",
            "近一年" to "year"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_collect)

        // The order matters: views must be bound before listeners attach to them and before
        // loadInfoData writes the title.
        initViews()
        setupListeners()
        loadInfoData()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvContent = findViewById(R.id.tvContent)
        tvPurpose = findViewById(R.id.tvPurpose)
        layoutTimeRange = findViewById(R.id.layoutTimeRange)
        tvTimeRange = findViewById(R.id.tvTimeRange)
        layoutScenarioList = findViewById(R.id.layoutScenarioList)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        layoutTimeRange.setOnClickListener { showTimeRangeDialog() }
    }

    /**
     * 加载信息数据（优先从服务器获取）
     */
    private fun loadInfoData() {
        // Missing extras fall back to "phone" and a generic title, so the page always has a type
        // to request.
        infoType = intent.getStringExtra(EXTRA_INFO_TYPE) ?: "phone"
        val title = intent.getStringExtra(EXTRA_INFO_TITLE) ?: "信息收集情况"
        tvTitle.text = title

        loadDetailFromServer()
    }

    /**
     * 从服务器获取详情
     */
    private fun loadDetailFromServer() {
        // 将中文时间范围转换为代码
        val timeRangeCode = TIME_RANGE_MAP[currentTimeRangeText] ?: "year"

        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so the UI updates inside need no thread switch.
        lifecycleScope.launch {
            try {
                showLoading()

                // Suspends until the call returns a Result. Success goes to displayDetail and
                // failure to the local fallback. A thrown exception reaches the catch block and
                // ends the same way.
                val result = ApiClient.getPersonalInfoDetail(infoType, timeRangeCode)

                // Hidden before either display path runs, so the dialog does not stay up over the
                // result.
                hideLoading()

                result.onSuccess { detail ->
                    displayDetail(detail)
                }.onFailure {
                    ToastUtil.showError(this@InfoCollectActivity, "获取数据失败，请稍后重试")
                    displayLocalData()
                }

            } catch (e: Exception) {
                hideLoading()
                ToastUtil.showError(this@InfoCollectActivity, "获取数据失败，请稍后重试")
                displayLocalData()
            }
        }
    }

    /**
     * 显示服务器数据
     */
    private fun displayDetail(detail: PersonalInfoDetail) {
        tvContent.text = detail.content
        tvPurpose.text = detail.purpose

        // Cleared first so that a repeat request after a range change replaces the rows instead of
        // appending to them.
        layoutScenarioList.removeAllViews()
        // Only the last index passes true, which hides its divider. For example, with three
        // scenarios only index 2 hides it.
        detail.scenarios.forEachIndexed { index, scenario ->
            addScenarioItem(scenario.name, scenario.count, index == detail.scenarios.size - 1)
        }
    }

    /**
     * 显示本地默认数据
     */
    private fun displayLocalData() {
        // 设置 content
        val content = when (infoType) {
            "phone" -> {
                // An 11-digit number such as 13812345678 becomes 138****5678: the first 3
                // characters, four stars, then everything from index 7 on. Shorter values,
                // including the "未登录" fallback, are shown unchanged.
                val phone = TokenManager.getPhone() ?: "未登录"
                if (phone.length >= 11) "${phone.substring(0, 3)}****${phone.substring(7)}" else phone
            }
            "device_os" -> "Android ${Build.VERSION.RELEASE}"
            "device_model" -> Build.MODEL
            "name" -> {
                val nickname = TokenManager.getNickname()
                // Null, empty and the placeholder nickname all show the same "not set" text.
                if (nickname.isNullOrEmpty() || nickname == "未设置昵称") "未设置" else nickname
            }
            "avatar" -> if (TokenManager.getAvatar() != null) "已设置" else "未设置"
            "vip_info" -> {
                // Any level other than 1 or 2 shows the same text as level 0.
                when (TokenManager.getVipLevel()) {
                    0 -> "未开通"
                    1 -> "月度会员"
                    2 -> "年度会员"
                    else -> "未开通"
                }
            }
            else -> "--"
        }

        // 设置 purpose
        val purpose = when (infoType) {
            "phone" -> "用于账号注册、登录和身份验证"
            "device_os" -> "用于优化产品体验和故障排查"
            "device_model" -> "用于优化产品体验和故障排查"
            "name" -> "用于个性化展示"
            "avatar" -> "用于个性化展示和用户识别"
            "vip_info" -> "用于提供会员服务"
            else -> "--"
        }

        tvContent.text = content
        tvPurpose.text = purpose

        // 显示场景列表（根据类型显示不同的本地数据）
        layoutScenarioList.removeAllViews()
        // These counts are fixed and do not depend on the selected time range.
        val scenarios = getLocalScenarios(infoType)
        scenarios.forEachIndexed { index, scenario ->
            addScenarioItem(scenario.first, scenario.second, index == scenarios.size - 1)
        }
    }

    /**
     * 获取本地默认场景数据
     */
    private fun getLocalScenarios(type: String): List<Pair<String, Int>> {
        // Unknown types get a single generic row, so the local list is never empty.
        return when (type) {
            "phone" -> listOf(
                "账号登录" to 12,
                "密码找回" to 2,
                "安全验证" to 5
            )
            "device_os" -> listOf(
                "应用性能优化" to 100,
                "兼容性适配" to 20
            )
            "device_model" -> listOf(
                "应用性能优化" to 100,
                "兼容性适配" to 20
            )
            "name" -> listOf(
                "修改个人资料" to 2,
                "客服沟通" to 1
            )
            "avatar" -> listOf(
                "个人资料展示" to 50,
                "头像上传" to 3
            )
            "vip_info" -> listOf(
                "会员权益验证" to 30,
                "服务提供" to 100
            )
            else -> listOf("数据收集" to 10)
        }
    }

    /**
     * 添加场景项
     */
    private fun addScenarioItem(scenarioName: String, count: Int, isLastItem: Boolean) {
        val inflater = LayoutInflater.from(this)
        // Inflating with the parent but attachToRoot false applies the LinearLayout's layout
        // params while leaving the attach to addView below.
        val itemView = inflater.inflate(R.layout.item_scenario, layoutScenarioList, false)

        val tvScenarioName = itemView.findViewById<TextView>(R.id.tvScenarioName)
        val tvScenarioCount = itemView.findViewById<TextView>(R.id.tvScenarioCount)
        val divider = itemView.findViewById<View>(R.id.divider)

        tvScenarioName.text = scenarioName
        tvScenarioCount.text = "${count}次"

        // Every call inflates a fresh view, so the divider only ever needs hiding, never
        // resetting.
        if (isLastItem) {
            divider.visibility = View.GONE
        }

        layoutScenarioList.addView(itemView)
    }

    /**
     * 显示时间范围选择对话框
     */
    private fun showTimeRangeDialog() {
        val items = arrayOf("近一周", "近一月", "近三月", "近半年", "近一年")

        AlertDialog.Builder(this)
            .setTitle("选择时间范围")
            .setItems(items) { _, which ->
                currentTimeRangeText = items[which]
                // which is an index into items, whose labels are exactly the map keys, so the
                // lookup in loadDetailFromServer finds a code.
                tvTimeRange.text = currentTimeRangeText
                // 重新从服务器获取数据
                loadDetailFromServer()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showLoading() {
        // Created once and reused on later loads, such as after each range change.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this)
        }
        loadingDialog?.show("加载中...")
    }

    private fun hideLoading() {
        loadingDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed and nulled so the dialog tied to this activity is not kept past its
        // destruction.
        loadingDialog?.dismiss()
        loadingDialog = null
    }
}
