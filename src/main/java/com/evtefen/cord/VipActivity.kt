/*
 * Shows a membership purchase screen with a monthly and a yearly plan, fills its prices and the
 * user's membership status from the server, and runs the payment flow. A buy button creates an
 * order, opens LsPayWebActivity with either a payment URL or HTML, and at the same time starts a
 * main-thread Handler loop that queries the order every 3 seconds. Both the pay screen's returned
 * result and the poll lead to onPaySuccess once the server reports payStatus 1. The fields
 * isPolling, pollingCount and currentOrderNo are shared by these two paths, and stopPolling clears
 * the loop when payment ends or the activity is destroyed.
 */
package com.evtefen.cord

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

import kotlinx.coroutines.launch

class VipActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "VipActivity"
        /**
         * Marks the result coming back from LsPayWebActivity so onActivityResult can tell it
         * apart.
         */
        private const val REQUEST_CODE_PAY = 1001
        /**
         * With 3000 ms between checks and at most 20 checks, polling gives up after about 60
         * seconds without showing any message.
         */
        private const val POLLING_INTERVAL = 3000L
        private const val MAX_POLLING_COUNT = 20
    }
    
    private lateinit var btnBack: LinearLayout
    private lateinit var cardMonthly: LinearLayout
    private lateinit var cardYearly: LinearLayout
    private lateinit var btnBuyMonthly: Button
    private lateinit var btnBuyYearly: Button
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var tvMonthlyPrice: TextView
    private lateinit var tvYearlyPrice: TextView
    private lateinit var tvMonthlyOriginalPrice: TextView
    private lateinit var tvYearlyOriginalPrice: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvVipAgreement: TextView

    /**
     * 1 means monthly and any other value yearly. This only decides which card is highlighted,
     * because each buy button passes its own type straight to createOrderAndPay.
     */
    private var selectedVipType = 2  // 默认选中年会员
    /**
     * Fallback values used until loadVipPrices replaces them. In this class they are only used to
     * build the price labels.
     */
    private var monthlyPrice: Double = 19.9  // 月会员价格（从API加载）
    private var yearlyPrice: Double = 199.0   // 年会员价格（从API加载）
    /**
     * Bound to the main looper, so poll runnables run on the same thread as lifecycleScope
     * coroutines, which use the main dispatcher by default. That keeps the polling flags on one
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pollingCount = 0
    private var isPolling = false
    private var currentOrderNo: String? = null
    
    private lateinit var loadingManager: LoadingManager
    
    /**
     * initViews must run before any step that touches the lateinit views. updateCardSelection then
     * applies the default yearly highlight before the two network loads begin.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)

        loadingManager = LoadingManager(this)

        initViews()
        setupListeners()
        setupBottomNav()
        updateCardSelection()
        loadVipPrices()
        checkVipStatus()
    }
    
    /**
     * stopPolling removes pending runnables so no order queries are scheduled after the activity
     * is gone. lifecycleScope coroutines are cancelled by the lifecycle itself.
     */
    override fun onDestroy() {
        super.onDestroy()
        loadingManager.release()
        stopPolling()
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        cardMonthly = findViewById(R.id.cardMonthly)
        cardYearly = findViewById(R.id.cardYearly)
        btnBuyMonthly = findViewById(R.id.btnBuyMonthly)
        btnBuyYearly = findViewById(R.id.btnBuyYearly)
        bottomNav = findViewById(R.id.bottomNav)
        tvMonthlyPrice = findViewById(R.id.tvMonthlyPrice)
        tvYearlyPrice = findViewById(R.id.tvYearlyPrice)
        tvMonthlyOriginalPrice = findViewById(R.id.tvMonthlyOriginalPrice)
        tvYearlyOriginalPrice = findViewById(R.id.tvYearlyOriginalPrice)
        tvStatus = findViewById(R.id.tvStatus)
        tvVipAgreement = findViewById(R.id.tvVipAgreement)
    }
    
    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        
        btnBuyMonthly.setOnClickListener { createOrderAndPay(1) }
        btnBuyYearly.setOnClickListener { createOrderAndPay(2) }
        
        cardMonthly.setOnClickListener { selectVipType(1) }
        cardYearly.setOnClickListener { selectVipType(2) }
        
        tvVipAgreement.setOnClickListener {
            ArticleDetailActivity.start(this, "vip-service-agreement", "会员服务协议")
        }
    }
    
    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }
    
    /**
     * 加载会员价格
     */
    private fun loadVipPrices() {
        // A plan's label changes only when its price is non-null. The original price is shown
        // struck through when present and hidden when absent. For example, monthPrice 15.9 with no
        // original price shows "¥15.9" and hides the original. A Double such as 199.0 prints as
        // "¥199.0" through the string template.
        lifecycleScope.launch {
            try {
                val result = ApiClient.getVipPrices()
                
                result.onSuccess { prices ->
                    // 更新月会员价格
                    prices.monthPrice?.let { price ->
                        monthlyPrice = price
                        tvMonthlyPrice.text = "¥${monthlyPrice}"
                        
                        prices.monthOriginalPrice?.let { originalPrice ->
                            tvMonthlyOriginalPrice.text = "¥${originalPrice}"
                            tvMonthlyOriginalPrice.paint.isStrikeThruText = true
                            tvMonthlyOriginalPrice.visibility = View.VISIBLE
                        } ?: run {
                            tvMonthlyOriginalPrice.visibility = View.GONE
                        }
                    } ?: Log.d(TAG, "月会员价格配置为空")
                    
                    // 更新年会员价格
                    prices.yearPrice?.let { price ->
                        yearlyPrice = price
                        tvYearlyPrice.text = "¥${yearlyPrice}"
                        
                        prices.yearOriginalPrice?.let { originalPrice ->
                            tvYearlyOriginalPrice.text = "¥${originalPrice}"
                            tvYearlyOriginalPrice.paint.isStrikeThruText = true
                            tvYearlyOriginalPrice.visibility = View.VISIBLE
                        } ?: run {
                            tvYearlyOriginalPrice.visibility = View.GONE
                        }
                    } ?: Log.d(TAG, "年会员价格配置为空")
                }
                
                // Only an API failure writes the hard-coded labels. A thrown exception leaves
                // whatever text the layout already had.
                result.onFailure { e ->
                    // API失败，使用默认价格
                    tvMonthlyPrice.text = "¥19.9"
                    tvYearlyPrice.text = "¥199"
                }
            } catch (e: Exception) {
                // 忽略异常，保留当前显示
            }
        }
    }
    
    /**
     * 检查会员状态
     */
    private fun checkVipStatus() {
        lifecycleScope.launch {
            try {
                // On success the flags go to TokenManager before the label changes, so other
                // screens can read the status even if the label update is skipped.
                val result = ApiClient.getVipStatus()
                
                result.onSuccess { status ->
                    // 保存到本地
                    TokenManager.saveVipStatus(
                        status.isVip,
                        status.isTrial,
                        status.vipLevel,
                        status.remainingDays
                    )
                    
                    if (status.isVip) {
                        // 已开通会员
                        tvStatus.text = "您当前是${status.vipType}，剩余${status.remainingDays}天"
                        // The accent colour is applied only in the member branch.
                        tvStatus.setTextColor(resources.getColor(R.color.accent_color, null))
                    } else {
                        // 非会员
                        tvStatus.text = "当前为普通用户，开通会员后可使用识别功能"
                    }
                }
                
                result.onFailure {
                    // 检查失败，显示默认状态
                    tvStatus.text = "当前为普通用户，开通会员后可使用识别功能"
                }
            } catch (e: Exception) {
                tvStatus.text = "当前为普通用户，开通会员后可使用识别功能"
            }
        }
    }
    
    private fun selectVipType(type: Int) {
        selectedVipType = type
        updateCardSelection()
    }
    
    /**
     * Both cards are set on every call, so exactly one shows the selected background.
     */
    private fun updateCardSelection() {
        if (selectedVipType == 1) {
            cardMonthly.setBackgroundResource(R.drawable.bg_card_selected)
            cardYearly.setBackgroundResource(R.drawable.bg_card)
        } else {
            cardMonthly.setBackgroundResource(R.drawable.bg_card)
            cardYearly.setBackgroundResource(R.drawable.bg_card_selected)
        }
    }
    
    /**
     * 创建订单并发起支付
     */
    private fun createOrderAndPay(vipType: Int) {
        // The loader is shown before the coroutine starts. Both the result path and the exception
        // path dismiss it.
        loadingManager.show("正在创建订单...")
        
        lifecycleScope.launch {
            try {
                // 创建会员订单
                val result = ApiClient.createVipOrder(vipType, "lspay")
                // Dismissed before handling the result, so the error toast or the pay screen is
                // not covered by the loader.
                loadingManager.dismiss()
                
                // currentOrderNo is kept so onActivityResult can resume polling when the pay
                // screen returns no clear result. Polling starts whether or not startLsPay managed
                // to open the pay screen.
                result.onSuccess { order ->
                    currentOrderNo = order.orderNo
                    
                    startLsPay(order)
                    
                    // 开始轮询支付状态
                    startPolling(order.orderNo)
                }
                
                result.onFailure { e ->
                    val message = when (e) {
                        is ApiException -> e.message ?: "创建订单失败"
                        else -> "创建订单失败：${e.message}"
                    }
                    ToastUtil.showError(this@VipActivity, message)
                }
            } catch (e: Exception) {
                loadingManager.dismiss()
                ToastUtil.showError(this@VipActivity, "创建订单失败：${e.message}")
            }
        }
    }
    
    /**
     * 发起LsPay支付
     */
    private fun startLsPay(order: CreateVipOrderResponse) {
        // 从响应中提取pay_params
        val payParams = order.payParams
        if (payParams == null) {
            ToastUtil.showError(this, "支付参数错误")
            return
        }
        
        // 从pay_params中获取pay_data
        val payData = payParams.payData
        if (payData == null) {
            ToastUtil.showError(this, "支付参数错误")
            return
        }
        
        // 提取支付链接或HTML
        var paymentUrl: String? = null
        var paymentHtml: String? = null
        
        // A string starting with "http" is treated as a URL and any other string as HTML. A
        // LinkedTreeMap, which is what Gson builds for a JSON object held in an untyped field, is
        // read by key: pay_url first, then to_lite_url. For example, {"to_lite_url": u} with no
        // pay_url yields u.
        when {
            payData.payInfo is String -> {
                // 以http开头的是链接，否则视为HTML
                if (payData.payInfo.startsWith("http")) {
                    paymentUrl = payData.payInfo
                } else {
                    paymentHtml = payData.payInfo
                }
            }
            payData.payInfo is LinkedTreeMap<*, *> -> {
                // pay_info 是一个对象，提取 pay_url 或 to_lite_url
                val payInfoMap = payData.payInfo
                paymentUrl = (payInfoMap["pay_url"] as? String)
                    ?: (payInfoMap["to_lite_url"] as? String)
            }
            else -> {
                // 尝试解析为 LsPayInfo 对象
                try {
                    // Any other shape is turned back into JSON and parsed as LsPayInfo. If parsing
                    // fails, paymentUrl stays null and the user gets the "无法获取支付链接" toast below.
                    val gson = Gson()
                    val payInfo = gson.fromJson(
                        gson.toJson(payData.payInfo),
                        LsPayInfo::class.java
                    )
                    paymentUrl = payInfo.payUrl ?: payInfo.toLiteUrl
                } catch (e: Exception) {
                    // 解析失败时没有支付链接
                }
            }
        }
        
        // A URL takes priority over HTML. Both go to the same screen under different extra keys,
        // and that screen is expected to return "pay_result" and "order_no".
        if (paymentUrl != null) {
            val intent = Intent(this, LsPayWebActivity::class.java)
            intent.putExtra("pay_url", paymentUrl)
            intent.putExtra("order_no", order.orderNo)
            intent.putExtra("amount", order.amount)
            startActivityForResult(intent, REQUEST_CODE_PAY)
        } else if (paymentHtml != null) {
            val intent = Intent(this, LsPayWebActivity::class.java)
            intent.putExtra("pay_html", paymentHtml)
            intent.putExtra("order_no", order.orderNo)
            intent.putExtra("amount", order.amount)
            startActivityForResult(intent, REQUEST_CODE_PAY)
        } else {
            ToastUtil.showError(this, "无法获取支付链接")
        }
    }
    
    /**
     * 开始轮询支付状态
     */
    private fun startPolling(orderNo: String) {
        // A second call while a loop is running is ignored, including its orderNo. This keeps a
        // single runnable chain and does not reset the counter.
        if (isPolling) return
        
        isPolling = true
        pollingCount = 0
        
        // The first check runs after one interval, not immediately.
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The limit is tested before counting. Counts 0 to 19 pass, so 20 checks run, and
                // the 21st run sees 20 and stops.
                if (!isPolling || pollingCount >= MAX_POLLING_COUNT) {
                    stopPolling()
                    return
                }
                
                // checkOrderStatus only launches a coroutine, so the next run is scheduled without
                // waiting for the reply. Queries can overlap if the server takes longer than 3
                // seconds to answer.
                pollingCount++
                checkOrderStatus(orderNo)
                
                // 继续轮询
                if (isPolling) {
                    handler.postDelayed(this, POLLING_INTERVAL)
                }
            }
        }, POLLING_INTERVAL)
    }
    
    /**
     * 停止轮询
     */
    private fun stopPolling() {
        isPolling = false
        // A null token removes every pending post on this handler, and the poll loop is its only
        // user.
        handler.removeCallbacksAndMessages(null)
    }
    
    /**
     * 检查订单状态
     */
    private fun checkOrderStatus(orderNo: String) {
        // Only payStatus 1 ends the loop. Other statuses and errors leave the chain running until
        // it reaches its count limit.
        lifecycleScope.launch {
            try {
                val result = ApiClient.queryPayOrder(orderNo)
                
                result.onSuccess { order ->
                    if (order.payStatus == 1) {
                        stopPolling()
                        onPaySuccess()
                    }
                }
            } catch (e: Exception) {
                // 忽略错误，等待下次轮询
            }
        }
    }
    
    /**
     * 支付成功回调
     */
    private fun onPaySuccess() {
        // checkVipStatus refreshes both the stored flags and the status label. updateCardSelection
        // only reapplies the current highlight.
        ToastUtil.showSuccess(this, "支付成功，会员已开通！")
        
        // 刷新会员状态
        checkVipStatus()
        
        // 更新页面显示
        updateCardSelection()
        
        // 记录个人信息使用
        logVipInfoUsage()
    }
    
    /**
     * 记录个人信息使用
     */
    private fun logVipInfoUsage() {
        // Runs without waiting for a result, and any error is dropped so it cannot affect the
        // success flow.
        lifecycleScope.launch {
            try {
                ApiClient.logPersonalInfoUsage("vip_info", "会员购买")
            } catch (e: Exception) {
                // 忽略错误
            }
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // data is null when the pay screen returns without setting a result. The result is then
        // null and falls to the else branch, which resumes polling.
        if (requestCode == REQUEST_CODE_PAY) {
            val result = data?.getStringExtra("pay_result")
            val orderNo = data?.getStringExtra("order_no")
            
            when (result) {
                "success" -> {
                    // 支付成功，查询订单状态确认
                    if (orderNo != null) {
                        // A "success" reported by the pay screen is confirmed with a server query.
                        // If order_no is missing, nothing further happens here.
                        checkPayOrderStatus(orderNo)
                    }
                }
                "fail" -> {
                    stopPolling()
                    ToastUtil.showError(this, "支付失败")
                }
                "cancel" -> {
                    stopPolling()
                }
                else -> {
                    // 支付结果不明确，继续轮询
                    if (currentOrderNo != null) {
                        // startPolling does nothing while a loop is still active, so this only
                        // restarts a loop that has already ended, with its count reset to 0.
                        startPolling(currentOrderNo!!)
                    }
                }
            }
        }
    }
    
    /**
     * 查询支付订单状态
     */
    private fun checkPayOrderStatus(orderNo: String) {
        // When the order is unpaid, the query fails or an exception is thrown, polling resumes. As
        // above, this has no effect if the original loop is still running.
        lifecycleScope.launch {
            try {
                val result = ApiClient.queryPayOrder(orderNo)
                
                result.onSuccess { order ->
                    if (order.payStatus == 1) {
                        stopPolling()
                        onPaySuccess()
                    } else {
                        // 未支付，继续轮询
                        startPolling(orderNo)
                    }
                }
                
                result.onFailure {
                    // 查询失败，继续轮询
                    startPolling(orderNo)
                }
            } catch (e: Exception) {
                startPolling(orderNo)
            }
        }
    }
}
